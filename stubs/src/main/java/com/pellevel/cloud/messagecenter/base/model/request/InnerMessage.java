// Stand-in for the messagecenter service's inner (in-app) message to login ids.
package com.pellevel.cloud.messagecenter.base.model.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InnerMessage extends BaseMessage {
    private String[] receivers;
    private Long categoryId;
    private Long subCategoryId;
}
