/*
 * Registers one thread pool executor bean named shardingSyncExecutor, with 50 core threads, at
 * most 100 threads and room for 50,000 queued tasks.
 */
package com.zalmevel.shardingspare.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 线程池配置
 */
@Configuration
public class ShardingThreadPoolTaskConfig {
    @Bean(name = "shardingSyncExecutor")
    public ThreadPoolTaskExecutor shardingSyncExecutor() {
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        // A ThreadPoolTaskExecutor only grows past the 50 core threads once the 50,000-slot queue
        // is full, so the 100-thread maximum only comes into play under a very large backlog.
        taskExecutor.setCorePoolSize(50);
        taskExecutor.setMaxPoolSize(100);
        taskExecutor.setQueueCapacity(50000);
        return taskExecutor;
    }
}
