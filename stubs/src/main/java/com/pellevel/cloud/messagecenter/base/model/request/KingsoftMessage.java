// Stand-in for the messagecenter service's Kingsoft office message to login ids.
package com.pellevel.cloud.messagecenter.base.model.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KingsoftMessage extends BaseMessage {
    private String[] receivers;
}
