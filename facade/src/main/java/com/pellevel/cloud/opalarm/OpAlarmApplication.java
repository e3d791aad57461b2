package com.pellevel.cloud.opalarm;

import com.pellevel.cloud.opalarm.biz.service.OpenPlantSubscribe;
import com.pellevel.cloud.opalarm.biz.service.WarnNotificationService;
import com.pellevel.cloud.opalarm.biz.service.WarnRecordService;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmLevelStore;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmPointStore;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmTypeStore;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Scans com.pellevel.cloud, so the stand-ins in stubs are found too.
 */
@SpringBootApplication(scanBasePackages = "com.pellevel.cloud")
@EnableJpaRepositories("com.pellevel.cloud.opalarm")
@EntityScan("com.pellevel.cloud.opalarm")
public class OpAlarmApplication {

    public static void main(String[] args) {
        SpringApplication.run(OpAlarmApplication.class, args);
    }

    /**
     * Does at start what the rule-change event does, so alarms are handled before any rule is
     * edited: fills the Redis caches, loads the stores and subscribes to OpenPlant.
     */
    @Bean
    public ApplicationRunner opAlarmStartup(WarnRuleService ruleService, WarnRecordService recordService,
                                            WarnNotificationService notificationService, OpenPlantSubscribe openPlantSubscribe) {
        return args -> {
            ruleService.cacheReload();
            recordService.cacheReload();
            notificationService.cacheReload();
            OPAlarmPointStore.loadData();
            OPAlarmLevelStore.loadData();
            OPAlarmTypeStore.loadData();
            openPlantSubscribe.subscribe();
        };
    }
}
