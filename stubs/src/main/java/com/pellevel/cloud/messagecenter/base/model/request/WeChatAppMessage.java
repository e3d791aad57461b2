// Stand-in for the messagecenter service's WeCom app message to WeChat ids.
package com.pellevel.cloud.messagecenter.base.model.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WeChatAppMessage extends BaseMessage {
    private String[] toUser;
}
