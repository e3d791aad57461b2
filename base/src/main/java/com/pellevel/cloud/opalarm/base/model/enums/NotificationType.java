package com.pellevel.cloud.opalarm.base.model.enums;

import java.util.Arrays;
import java.util.Optional;

public enum NotificationType {

    NOW("立即通知"),

    DELAY("延时通知"),

    NONE("不通知");

    private final String name;

    NotificationType(String name) {
        this.name = name;
    }

    /**
     * Reads back the Excel cell written by getName; a null or unknown name gives an empty Optional.
     */
    public static Optional<NotificationType> findByName(String name) {
        return Arrays.stream(NotificationType.values()).filter(type -> type.getName().equals(name)).findAny();
    }

    public String getName() {
        return name;
    }
}
