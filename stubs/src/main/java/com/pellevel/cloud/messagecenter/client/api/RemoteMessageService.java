// Stand-in for the messagecenter service's sending client: it sends nothing and logs each message it is handed.
package com.pellevel.cloud.messagecenter.client.api;

import com.pellevel.cloud.messagecenter.base.model.request.BaseMessage;
import com.pellevel.cloud.messagecenter.base.model.request.EmailMessage;
import com.pellevel.cloud.messagecenter.base.model.request.InnerMessage;
import com.pellevel.cloud.messagecenter.base.model.request.KingsoftMessage;
import com.pellevel.cloud.messagecenter.base.model.request.SmsMessage;
import com.pellevel.cloud.messagecenter.base.model.request.WeChatAppMessage;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import java.util.Arrays;

@Slf4j
@Component
public class RemoteMessageService {

    public void sendMsg(InnerMessage message) {
        logMessage("inner", message.getReceivers(), message);
    }

    public void sendEmail(EmailMessage message) {
        logMessage("email", message.getTo(), message);
    }

    public void sendSms(SmsMessage message) {
        logMessage("sms", message.getMobiles(), message);
    }

    public void sendWeChatApp(WeChatAppMessage message) {
        logMessage("wechat", message.getToUser(), message);
    }

    public void sendKingsoft(KingsoftMessage message) {
        logMessage("kingsoft", message.getReceivers(), message);
    }

    private void logMessage(String kind, String[] receivers, BaseMessage message) {
        log.info("message kind={} receivers={} templateCode={} templateParams={}",
                kind, Arrays.toString(receivers), message.getTemplateCode(), message.getTemplateParams());
    }
}
