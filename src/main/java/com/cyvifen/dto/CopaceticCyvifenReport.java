/*
 * Wraps a report whose only mapped content is the meta_data object; other top-level JSON keys are
 * ignored on read, and a null metaData is omitted on write.
 */
package com.cyvifen.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CopaceticCyvifenReport implements Serializable {
    private static final long serialVersionUID = 6892561365032506767L;
    @JsonProperty("meta_data")
    private MetaData metaData;
}
