/*
 * Entry point: SpringApplication.run builds the context from this class, whose annotations widen
 * component scanning past this package and turn on @Scheduled methods, and returns once startup
 * has finished.
 */
package com.zalmevel.shardingspare;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the module: scans com.zalmevel, so the stand-in beans in stubs/ are found, and runs the
 * scheduled jobs.
 */
@SpringBootApplication(scanBasePackages = "com.zalmevel")
@EnableScheduling
public class ShardingSpareApplication {

    public static void main(String[] args) {
        SpringApplication.run(ShardingSpareApplication.class, args);
    }
}
