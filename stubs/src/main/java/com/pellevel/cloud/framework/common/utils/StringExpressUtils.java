// Stand-in for the framework's expression helpers: replaces every map key in a text by its value.
package com.pellevel.cloud.framework.common.utils;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringExpressUtils {

    /** One pass, longest key first, so a replaced value is never replaced again and T001 does not eat T0010. */
    public static String replaceByMap(String expr, Map<String, String> replacements) {
        if (expr == null || replacements == null || replacements.isEmpty()) {
            return expr;
        }
        String regex = replacements.keySet().stream().filter(k -> k != null && !k.isEmpty())
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote).collect(Collectors.joining("|"));
        if (regex.isEmpty()) {
            return expr;
        }
        return Pattern.compile(regex).matcher(expr)
                .replaceAll(m -> Matcher.quoteReplacement(String.valueOf(replacements.get(m.group()))));
    }
}
