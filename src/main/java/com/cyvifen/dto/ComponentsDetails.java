/*
 * Holds one component entry of a patch plan, mapped to snake_case JSON keys such as
 * current_package_id; Lombok generates accessors, equals and hashCode.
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
public class ComponentsDetails implements Serializable {
    private static final long serialVersionUID = 6928355390002461057L;
    @JsonProperty("current_package_id")
    private String currentPackageId;
    @JsonProperty("current_sbom_id")
    private String currentSbomId;
    @JsonProperty("current_component_purl")
    private String currentComponentPurl;
    @JsonProperty("target_component_purl")
    private String targetComponentPurl;
    @JsonProperty("fixed_vuln")
    private Integer fixedVuln;
}
