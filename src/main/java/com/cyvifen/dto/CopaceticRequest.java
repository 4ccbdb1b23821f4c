/*
 * Request body for the patch endpoint: an image name and a plan of component entries, with JSON
 * keys matching the field names since no renames are declared.
 */
package com.cyvifen.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CopaceticRequest implements Serializable {
    private static final long serialVersionUID = 6928355390002461057L;
    private String image;
    private List<ComponentsDetails> plan;
}
