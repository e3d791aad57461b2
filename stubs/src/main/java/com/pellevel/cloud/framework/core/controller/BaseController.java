// Stand-in for the framework's controller base: logger, bean validation and file download.
package com.pellevel.cloud.framework.core.controller;

import com.pellevel.cloud.framework.common.exception.BaseException;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

public class BaseController {

    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /** Runs Bean Validation on the target; any violation aborts the request with a BaseException. */
    protected void validate(Object target, BindingResult result) {
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(target);
        if (!violations.isEmpty()) {
            throw new BaseException(violations.stream().map(ConstraintViolation::getMessage)
                    .sorted().collect(Collectors.joining("; ")));
        }
    }

    /** Streams the file as an attachment and deletes it once written. */
    protected ResponseEntity<StreamingResponseBody> downloadAsyn(File file, String fileName) {
        StreamingResponseBody body = out -> {
            try {
                Files.copy(file.toPath(), out);
            } finally {
                Files.deleteIfExists(file.toPath());
            }
        };
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString())
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .contentLength(file.length())
                .body(body);
    }
}
