/*
 * Exposes the REST endpoints under /api/cyvifen: a liveness string, a POST that checks a patch
 * request and hands it to PatchingService, and a GET that looks up a patch result by id. The
 * controller keeps no state of its own beyond the injected service. It only checks input, maps
 * service results to HTTP statuses and returns CopaceticResponse bodies as JSON. Checked
 * exceptions from the service pass out of the handlers unchanged.
 */
package com.cyvifen.controller;

import com.cyvifen.dto.CopaceticRequest;
import com.cyvifen.dto.CopaceticResponse;
import com.cyvifen.service.PatchingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cyvifen")
@Slf4j
@Api("Patch container images given the vulnerability scanning results from linejae.")
public class PatchingController {

    private PatchingService patchingService;

    @Autowired
    public PatchingController(final PatchingService patchingService) {
        this.patchingService = patchingService;
    }

    @GetMapping(value = "/status")
    @ApiOperation(value = "To check the service status")
    public String status() {
        log.info("Cyvifen Patching Service running");
        return "Cyvifen Patching Service running";
    }

    @PostMapping(
            path = "/patch", consumes = "application/json", produces = "application/json"
    )
    @ApiOperation(value = "To execute the pipeline")
    public ResponseEntity<CopaceticResponse> patchImage(@RequestBody CopaceticRequest request) throws IOException,
            InterruptedException, ExecutionException {
        CopaceticResponse copaceticResponse = new CopaceticResponse();
        // hasText rejects null, empty and whitespace-only image values, so an image of "  " gets a
        // 400 with a message before the service is called.
        if (!StringUtils.hasText(request.getImage())) {
            copaceticResponse.setMessage("Image details does not exist.");
            return new ResponseEntity<>(copaceticResponse, HttpStatus.BAD_REQUEST);
        }
        // A null or empty plan list is also rejected with 400; the image check runs first, so a
        // request lacking both reports only the image message.
        if (CollectionUtils.isEmpty(request.getPlan())) {
            copaceticResponse.setMessage("Plan details does not exist.");
            return new ResponseEntity<>(copaceticResponse, HttpStatus.BAD_REQUEST);
        }
        // The service result replaces the local response object and is returned as 200, whatever
        // it contains.
        copaceticResponse = patchingService.patchImage(request);
        return ResponseEntity.ok(copaceticResponse);
    }

    @GetMapping(path = "/patch/status/{patchImageStatusId}")
    @ApiOperation(value = "To execute the pipeline")
    public ResponseEntity<CopaceticResponse> patchImageStatus(@PathVariable(value = "patchImageStatusId") String patchImageStatusId) throws IOException {
        CopaceticResponse copaceticResponse = patchingService.patchImageStatus(patchImageStatusId);
        // A null from the service means the id is unknown and becomes a 404 with a fresh response
        // body; any non-null result is returned as 200.
        if (copaceticResponse == null) {
            copaceticResponse = new CopaceticResponse();
            copaceticResponse.setMessage("UUID does not exist.");
            return new ResponseEntity<>(copaceticResponse, HttpStatus.NOT_FOUND);
        }
        return ResponseEntity.ok(copaceticResponse);
    }
}
