// Stand-in for the framework's uniform result body: success flag, message and data.
package com.pellevel.cloud.framework.common.domain.rsp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class JsonResult<T> {
    private boolean success;
    private String msg;
    private T data;

    public static <T> JsonResult<T> success() {
        return new JsonResult<>(true, null, null);
    }

    public static <T> JsonResult<T> success(T data) {
        return new JsonResult<>(true, null, data);
    }

    public static <T> JsonResult<T> success(String msg, T data) {
        return new JsonResult<>(true, msg, data);
    }

    public static <T> JsonResult<T> failure(String msg) {
        return new JsonResult<>(false, msg, null);
    }
}
