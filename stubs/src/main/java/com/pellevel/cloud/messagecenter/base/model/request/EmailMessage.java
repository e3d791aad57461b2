// Stand-in for the messagecenter service's email to addresses.
package com.pellevel.cloud.messagecenter.base.model.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmailMessage extends BaseMessage {
    private String[] to;
}
