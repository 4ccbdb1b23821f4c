/*
 * Drives the patching HTTP endpoints through MockMvc inside a full Spring Boot context, with
 * status files redirected to a test directory. The checks cover the service banner, request
 * validation and an unknown status id. Patch requests are submitted, the returned id is read, and
 * the status endpoint is polled until the job leaves "running". The tests expect three end states:
 * "success", lowercase "failed" from a plan error, and uppercase "FAILED" when patching throws.
 */
package com.cyvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Overriding cyvifen.path keeps the status files written during tests under target/cyvifen-test.
 */
@SpringBootTest(properties = "cyvifen.path=target/cyvifen-test")
@AutoConfigureMockMvc
class PatchingControllerTest {

    /**
     * The success test expects the patched image to be this reference with "-patched" appended;
     * the "not from ECR" test uses nginx:1.25 instead.
     */
    private static final String ECR_IMAGE = "123456789012.dkr.ecr.us-east-1.amazonaws.com/web:1.2";
    /**
     * One plan entry as raw JSON; tests join entries with commas inside the plan array built by
     * patchAndWait.
     */
    private static final String OPENSSL_FIX = "{\"current_component_purl\":\"pkg:deb/debian/openssl@3.0.11\","
            + "\"target_component_purl\":\"pkg:deb/debian/openssl@3.0.15\"}";
    private static final String ZLIB_FIX = "{\"current_component_purl\":\"pkg:deb/debian/zlib@1.2.13\","
            + "\"target_component_purl\":\"pkg:deb/debian/zlib@1.3.1\"}";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private ObjectMapper objectMapper;

    @Test
    void statusSaysRunning() throws Exception {
        mockMvc.perform(get("/api/cyvifen/status"))
                .andExpect(status().isOk())
                .andExpect(content().string("Cyvifen Patching Service running"));
    }

    @Test
    void patchRejectsMissingImageBeforeMissingPlan() throws Exception {
        // This body has no plan at all, yet the expected message names the image, so a blank image
        // must be rejected before the plan is checked.
        patch("{\"image\":\" \"}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Image details does not exist."));
        // A present but empty plan array is still rejected.
        patch("{\"image\":\"nginx:1.25\",\"plan\":[]}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Plan details does not exist."));
    }

    @Test
    void statusOfUnknownIdIsNotFound() throws Exception {
        // Status lookups need no earlier request; an id that was never created gives 404 rather
        // than an empty result.
        mockMvc.perform(get("/api/cyvifen/patch/status/no-such-id"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.message").value("UUID does not exist."));
    }

    @Test
    void patchRunsTheScriptToSuccess() throws Exception {
        JsonNode result = patchAndWait(ECR_IMAGE, OPENSSL_FIX + "," + ZLIB_FIX);
        assertEquals("success", result.path("status").asText(), result.toString());
        assertEquals("Image successfully patched.", result.path("message").asText());
        assertEquals(ECR_IMAGE + "-patched", result.path("patchedImage").asText());
        String summary = result.path("patchSummary").asText();
        // The summary must mention both target versions and the push of the patched image.
        assertTrue(summary.contains("pkg:deb/debian/openssl@3.0.15") && summary.contains("pkg:deb/debian/zlib@1.3.1")
                && summary.contains("Pushed " + ECR_IMAGE + "-patched"), summary);
    }

    @Test
    void planEntryWithoutTargetEndsFailedWithCopaError() throws Exception {
        // The second entry has no target_component_purl; this is expected to end as lowercase
        // "failed" with that reason in the message.
        JsonNode result = patchAndWait(ECR_IMAGE, OPENSSL_FIX + ",{\"current_component_purl\":\"pkg:deb/debian/zlib@1.2.13\"}");
        assertEquals("failed", result.path("status").asText(), result.toString());
        assertTrue(result.path("message").asText().contains("no target_component_purl"), result.toString());
    }

    @Test
    void imageThatIsNotFromEcrEndsFailedByException() throws Exception {
        JsonNode result = patchAndWait("nginx:1.25", OPENSSL_FIX);
        // Uppercase "FAILED" with a fixed message marks the exception path, which still fills
        // patchSummary.
        assertEquals("FAILED", result.path("status").asText(), result.toString());
        assertEquals("Image Patching Failed", result.path("message").asText());
        assertTrue(result.hasNonNull("patchSummary"), result.toString());
    }

    /**
     * Polls every 200 ms for up to 100 attempts, so a job gets about 20 seconds before the test
     * fails.
     */
    private JsonNode patchAndWait(String image, String plan) throws Exception {
        // String.format inserts image and plan without escaping, so callers must pass valid JSON
        // fragments.
        String body = patch(String.format("{\"image\":\"%s\",\"plan\":[%s]}", image, plan))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String id = objectMapper.readTree(body).path("id").asText();
        for (int attempt = 0; attempt < 100; attempt++) {
            Thread.sleep(200);
            JsonNode result = objectMapper.readTree(mockMvc.perform(get("/api/cyvifen/patch/status/" + id))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
            // Any status other than "running" counts as finished, including both failure
            // spellings.
            if (!"running".equals(result.path("status").asText())) {
                return result;
            }
        }
        // fail always throws; the return only satisfies the JsonNode result type.
        return fail("patch " + id + " still running");
    }

    private ResultActions patch(String body) throws Exception {
        return mockMvc.perform(post("/api/cyvifen/patch").contentType(MediaType.APPLICATION_JSON).content(body));
    }
}
