/*
 * Hands out long IDs from one shared generator configured once at class load, singly or as a list.
 */
package com.pellevel.cloud.opalarm.biz.util;

import com.github.yitter.contract.IIdGenerator;
import com.github.yitter.contract.IdGeneratorOptions;
import com.github.yitter.idgen.DefaultIdGenerator;

import java.util.ArrayList;
import java.util.List;

public class GuidUtils {
    private static IIdGenerator idGenerator;

    static {
        IdGeneratorOptions options = new IdGeneratorOptions();
        options.Method = 1;
        options.BaseTime = 1640966400000L;
        options.WorkerId = 1;
        idGenerator = new DefaultIdGenerator(options);
    }

    public static long getGuid() {
        return idGenerator.newLong();
    }

    /**
     * Draws one ID per element in order; size 0 gives an empty list, and a negative size makes the
     * ArrayList constructor throw.
     */
    public static List<Long> getGuids(int size) {
        List<Long> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(idGenerator.newLong());
        }
        return result;
    }
}
