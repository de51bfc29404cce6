/*
 * Calls about the signed-in engineer. Data worth keeping is stored in local preferences through
 * ClientToken, WorkState or UserProfile, not returned, and screens read those stores later. Calls
 * whose data is ignored use the untyped post and report only failure, through ApiException.
 */
package cn.com.belvetor.engineer.api;

import android.content.Context;

import cn.com.belvetor.engineer.model.ClientToken;
import cn.com.belvetor.engineer.model.UserProfile;
import cn.com.belvetor.engineer.model.WorkState;
import cn.com.belvetor.engineer.model.pojo.TokenPOJO;
import cn.com.belvetor.engineer.model.pojo.UserPOJO;
import cn.com.belvetor.engineer.model.pojo.WorkStatePOJO;

public class UserApi extends ApiBase {

    private UserApi(Context context) {
        super(context);
    }

    public static UserApi getInstance(Context context) {
        return new UserApi(context);
    }

    public void login(String phone, String password) throws ApiException {
        // The token kept here is what ApiBase reads for the X-Token header of every later request.
        TokenPOJO token = post("user/login", params("phone", phone, "password", password), TokenPOJO.class);
        ClientToken.keep(context, new ClientToken(token.token, token.expireAt));
    }

    /**
     * Flips duty on the service and keeps its answer; returns whether the engineer is now on duty.
     */
    public boolean toggleWorkState() throws ApiException {
        WorkStatePOJO workState = post("user/work-state/toggle", params(), WorkStatePOJO.class);
        WorkState.keep(context, new WorkState(workState));
        return workState.onDuty;
    }

    /**
     * Returns nothing; once it returns without throwing, callers read the result with
     * UserProfile.read.
     */
    public void getMyProfile() throws ApiException {
        UserPOJO user = post("user/profile", params(), UserPOJO.class);
        UserProfile.keep(context, new UserProfile(user));
    }

    /**
     * lat and lng are sent as JSON numbers, and the data of the reply is discarded.
     */
    public void updateMyPosition(double lat, double lng) throws ApiException {
        post("user/position", params("lat", lat, "lng", lng));
    }

    public void sendVerifyCode(String phone) throws ApiException {
        post("user/verify-code", params("phone", phone));
    }

    public void resetPassword(String phone, String code, String password) throws ApiException {
        post("user/password/reset", params("phone", phone, "code", code, "password", password));
    }
}
