package com.cyvifen;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(properties = "cyvifen.path=target/cyvifen-test")
@AutoConfigureMockMvc
class PatchingControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void statusSaysRunning() throws Exception {
        mockMvc.perform(get("/api/cyvifen/status"))
                .andExpect(status().isOk())
                .andExpect(content().string("Cyvifen Patching Service running"));
    }

    @Test
    void patchRejectsMissingImageBeforeMissingPlan() throws Exception {
        patch("{\"image\":\" \"}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Image details does not exist."));
        patch("{\"image\":\"nginx:1.25\",\"plan\":[]}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Plan details does not exist."));
    }

    @Test
    void statusOfUnknownIdIsNotFound() throws Exception {
        mockMvc.perform(get("/api/cyvifen/patch/status/no-such-id"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.message").value("UUID does not exist."));
    }

    private ResultActions patch(String body) throws Exception {
        return mockMvc.perform(post("/api/cyvifen/patch").contentType(MediaType.APPLICATION_JSON).content(body));
    }
}
