// Stand-in for the messagecenter service's SMS to mobile numbers.
package com.pellevel.cloud.messagecenter.base.model.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SmsMessage extends BaseMessage {
    private String[] mobiles;
}
