/*
 * Holds the report's balanced_plan_components_vulnerability_fixes list, whose entries have the
 * same ComponentsDetails shape as a patch request's plan; unknown keys are skipped on read and a
 * null list is omitted from output.
 */
package com.cyvifen.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetaData implements Serializable {
    private static final long serialVersionUID = 6928355390002461057L;
    @JsonProperty("balanced_plan_components_vulnerability_fixes")
    private List<ComponentsDetails> balancedPlanComponentsVulnerabilityFixes;
}
