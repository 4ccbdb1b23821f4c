package com.cyvifen;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Entry point; component scanning starts from package com.cyvifen, so beans must live under it.
 */
@SpringBootApplication
public class CyvifenPatchServiceApplication {
    public static void main(String[] args) {
        SpringApplication.run(CyvifenPatchServiceApplication.class, args);
    }
}
