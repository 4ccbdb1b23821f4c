package com.cyvifen.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;

/**
 * Answer of the patch endpoints, also stored as text in the audit report; null fields are omitted.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CopaceticResponse implements Serializable {
    private static final long serialVersionUID = 6928355390002461057L;
    /**
     * A client polls /api/cyvifen/patch/status/{id} with this id, which the patch POST returns.
     */
    private String id;
    private String status;
    private String message;
    private String patchSummary;
    private String patchedImage;
}
