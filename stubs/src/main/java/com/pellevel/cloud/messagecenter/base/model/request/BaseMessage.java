// Stand-in for the messagecenter service's message base: tenant code, owner, sender and the template to fill.
package com.pellevel.cloud.messagecenter.base.model.request;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@Getter
@Setter
public abstract class BaseMessage {
    private String code;
    private String owner;
    private String sender;
    private Boolean useTemplate;
    private String templateCode;
    private Map<String, String> templateParams;
}
