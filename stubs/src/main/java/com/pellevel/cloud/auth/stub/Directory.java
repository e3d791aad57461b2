// Stand-in for the directory behind the auth and system services: companies with their users and roles, read from one
// JSON file (setting stubs.directory, a Spring resource location; default classpath:stubs/directory.json).
package com.pellevel.cloud.auth.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pellevel.cloud.auth.dto.rsp.CompanyRsp;
import com.pellevel.cloud.auth.dto.rsp.UserRsp;
import com.pellevel.cloud.framework.common.context.HeaderContextHolder;
import com.pellevel.cloud.system.dto.rsp.RoleRsp;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Stream;

@Component
public class Directory {

    public record Company(String code, String name, List<UserRsp> users, List<RoleRsp> roles) {
    }

    private record Contents(List<Company> companies) {
    }

    private final List<Company> companies;

    public Directory(ResourceLoader resourceLoader,
                     @Value("${stubs.directory:classpath:stubs/directory.json}") String location) throws IOException {
        try (InputStream in = resourceLoader.getResource(location).getInputStream()) {
            companies = new ObjectMapper().readValue(in, Contents.class).companies();
        }
    }

    public List<CompanyRsp> companies() {
        return companies.stream().map(c -> new CompanyRsp(c.code(), c.name())).toList();
    }

    /**
     * Users of one company; a null code means every company.
     */
    public Stream<UserRsp> users(String compCode) {
        return tenant(compCode).flatMap(c -> c.users().stream());
    }

    /**
     * Roles of one company; a null code means every company.
     */
    public Stream<RoleRsp> roles(String compCode) {
        return tenant(compCode).flatMap(c -> c.roles().stream());
    }

    /**
     * The company of the calling request (the header a remote call would carry), or null when there is none.
     */
    public static String currentTenant() {
        return HeaderContextHolder.getUser() == null ? null : HeaderContextHolder.getUser().getCompCode();
    }

    /**
     * A blank filter matches everything; otherwise a case-insensitive substring match.
     */
    public static boolean matches(String value, String filter) {
        return StringUtils.isBlank(filter) || StringUtils.containsIgnoreCase(value, filter);
    }

    private Stream<Company> tenant(String compCode) {
        return companies.stream().filter(c -> compCode == null || c.code().equals(compCode));
    }
}
