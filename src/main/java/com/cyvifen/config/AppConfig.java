package com.cyvifen.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Getter
@Component
@Configuration
public class AppConfig {

    /**
     * Resolved at startup from cyvifen.path; the context fails to start if the property is
     * missing.
     */
    @Value("${cyvifen.path}")
    private String cyvifenPath;

    /**
     * Replaces the default mapper, so dates serialize as ISO-8601 text rather than numeric
     * timestamps.
     */
    @Bean
    public ObjectMapper getObjectMapper() {
        return new ObjectMapper()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
