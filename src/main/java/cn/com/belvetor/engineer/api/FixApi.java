/*
 * Client calls on the fix service. The version check binds data straight to an entity. Both
 * profile calls share one answer shape, holding the client and a remark, and toEntity wraps that
 * into a ClientProfileEntity.
 */
package cn.com.belvetor.engineer.api;

import android.content.Context;

import cn.com.belvetor.engineer.model.AppVersionEntity;
import cn.com.belvetor.engineer.model.ClientEntity;
import cn.com.belvetor.engineer.model.ClientProfileEntity;
import cn.com.belvetor.engineer.model.pojo.ClientPOJO;
import cn.com.belvetor.engineer.model.pojo.ClientRemarkPOJO;

public class FixApi extends ApiBase {

    private FixApi(Context context) {
        super(context);
    }

    /**
     * Builds a new instance on every call; it holds only the application context, so it is cheap
     * to discard.
     */
    public static FixApi getInstance(Context context) {
        return new FixApi(context);
    }

    public AppVersionEntity getLatestVersion() throws ApiException {
        return post("app/latest-version", params(), AppVersionEntity.class);
    }

    public ClientProfileEntity getClientProfile(long clientId) throws ApiException {
        return toEntity(post("client/profile", params("clientId", clientId), ClientProfileAnswer.class));
    }

    public ClientProfileEntity editClientProfileRemark(long clientId, String remark) throws ApiException {
        return toEntity(post("client/remark", params("clientId", clientId, "remark", remark), ClientProfileAnswer.class));
    }

    private static ClientProfileEntity toEntity(ClientProfileAnswer profile) {
        return new ClientProfileEntity(new ClientEntity(profile.clientProfile), profile.clientRemark);
    }

    /**
     * Gson fills these fields by reflection, so their names must match the keys inside data.
     */
    private static class ClientProfileAnswer {
        ClientPOJO clientProfile;
        ClientRemarkPOJO clientRemark;
    }
}
