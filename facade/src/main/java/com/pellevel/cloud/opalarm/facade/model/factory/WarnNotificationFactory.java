/*
 * Maps notification requests to entities with a plain property copy, and entities to responses
 * with the same copy plus a receiver list. The list pairs the i-th login id with the i-th name
 * from the two comma-separated fields. It is set on every response, empty when there is no
 * receiver.
 */
package com.pellevel.cloud.opalarm.facade.model.factory;

import com.pellevel.cloud.opalarm.base.model.response.UserResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnNotification;
import com.pellevel.cloud.opalarm.facade.model.request.WarnNotificationRequest;
import com.pellevel.cloud.opalarm.facade.model.response.WarnNotificationResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Request, entity and response share their field names. The receivers are rebuilt from the
 * comma-separated login ids and names, so no directory call is made per row.
 */
@Component
public class WarnNotificationFactory {

    public WarnNotification toDomain(WarnNotificationRequest request) {
        WarnNotification notification = new WarnNotification();
        BeanUtils.copyProperties(request, notification);
        return notification;
    }

    public WarnNotificationResponse toResponse(WarnNotification notification) {
        WarnNotificationResponse response = new WarnNotificationResponse();
        BeanUtils.copyProperties(notification, response);
        List<UserResponse> users = new ArrayList<>();
        if (StringUtils.hasText(notification.getReceiver())) {
            // split drops trailing empty pieces, so "a,b," gives two receivers; nothing is
            // trimmed, so spaces around commas stay in the ids.
            String[] loginIds = notification.getReceiver().split(",");
            String[] names = StringUtils.hasText(notification.getReceiverName()) ? notification.getReceiverName().split(",") : new String[0];
            // Login ids set the count: with receivers "u1,u2,u3" and names "A,B", the third user
            // gets a null name, and surplus names are ignored.
            for (int i = 0; i < loginIds.length; i++) {
                UserResponse user = new UserResponse();
                user.setLoginId(loginIds[i]);
                // Only login ids are stored, so userGuid is filled with the login id as well.
                user.setUserGuid(loginIds[i]);
                user.setUserName(i < names.length ? names[i] : null);
                users.add(user);
            }
        }
        response.setReceiverInfos(users);
        return response;
    }
}
