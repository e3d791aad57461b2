package com.pellevel.cloud.opalarm.facade.model.factory;

import com.pellevel.cloud.opalarm.base.model.response.WarnKnowledgeResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeEntity;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeGroup;
import com.pellevel.cloud.opalarm.facade.model.request.WarnKnowledgeGroupRequest;
import com.pellevel.cloud.opalarm.facade.model.request.WarnKnowledgeRequest;
import com.pellevel.cloud.opalarm.facade.model.response.WarnKnowledgeGroupResponse;

import java.time.ZoneId;

import org.springframework.stereotype.Component;

/**
 * Maps knowledge entries and groups. A group or parent id becomes a group that carries only that
 * id; it stays null when the id is null, which the group edit relies on.
 */
@Component
public class WarnKnowledgeFactory {

    public WarnKnowledgeEntity toDomain(WarnKnowledgeRequest request) {
        WarnKnowledgeEntity knowledge = new WarnKnowledgeEntity();
        knowledge.setKnowledgeEncode(request.getKnowledgeEncode());
        knowledge.setKnowledgeTitle(request.getKnowledgeTitle());
        knowledge.setKnowledgeDetail(request.getKnowledgeDetail());
        // The group holds only the request's id; its name and parent stay null.
        knowledge.setGroup(group(request.getGroupId()));
        return knowledge;
    }

    public WarnKnowledgeGroup toDomain(WarnKnowledgeGroupRequest request) {
        WarnKnowledgeGroup group = new WarnKnowledgeGroup();
        group.setName(request.getName());
        // A null parentId gives a group with no parent.
        group.setParent(group(request.getParentId()));
        return group;
    }

    public WarnKnowledgeResponse toResponse(WarnKnowledgeEntity knowledge) {
        WarnKnowledgeResponse response = new WarnKnowledgeResponse();
        response.setId(knowledge.getId());
        response.setKnowledgeEncode(knowledge.getKnowledgeEncode());
        response.setKnowledgeTitle(knowledge.getKnowledgeTitle());
        response.setKnowledgeDetail(knowledge.getKnowledgeDetail());
        if (knowledge.getCreateDate() != null) {
            // The stored local time is read in the JVM's default zone: on a UTC+8 server, 08:00
            // gives the milliseconds of 00:00 UTC, so changing the server zone shifts every
            // returned value.
            response.setCreateDate(knowledge.getCreateDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        return response;
    }

    public WarnKnowledgeGroupResponse toResponse(WarnKnowledgeGroup group) {
        WarnKnowledgeGroupResponse response = new WarnKnowledgeGroupResponse();
        response.setId(group.getId());
        response.setName(group.getName());
        // A group without a parent maps to a null parentId.
        response.setParentId(group.getParent() == null ? null : group.getParent().getId());
        return response;
    }

    /**
     * Only null counts as no group; any other id, blank included, is wrapped.
     */
    private WarnKnowledgeGroup group(String id) {
        if (id == null) {
            return null;
        }
        WarnKnowledgeGroup group = new WarnKnowledgeGroup();
        group.setId(id);
        return group;
    }
}
