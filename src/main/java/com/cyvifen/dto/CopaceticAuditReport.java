package com.cyvifen.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Status file of one patch under cyvifen.path; request and response are held as JSON text.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CopaceticAuditReport implements Serializable {
    private static final long serialVersionUID = 6928355390002461057L;
    private String id;
    private String request;
    private String response;
    private String status;
    private Date createdAt;
    /**
     * Serialized under the key updateAt, not updatedAt, so status files read back must use that
     * key.
     */
    private Date updateAt;
}
