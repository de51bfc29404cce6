/*
 * Pairs a ClientEntity with a ClientRemarkPOJO, storing both references as given without checking
 * either.
 */
package cn.com.belvetor.engineer.model;

import cn.com.belvetor.engineer.model.pojo.ClientRemarkPOJO;

public class ClientProfileEntity {

    public ClientEntity clientProfile;
    public ClientRemarkPOJO clientRemark;

    public ClientProfileEntity(ClientEntity clientProfile, ClientRemarkPOJO clientRemark) {
        this.clientProfile = clientProfile;
        this.clientRemark = clientRemark;
    }
}
