/*
 * Client profile as passed between screens. It is built from the service's ClientPOJO by copying
 * every field, and it is Parcelable so it can travel in an Intent or Bundle. writeToParcel and the
 * Parcel constructor must list the fields in the same order and with the same types, because a
 * Parcel carries no field names.
 */
package cn.com.belvetor.engineer.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.engineer.model.pojo.ClientPOJO;

/**
 * 客户资料
 */
public class ClientEntity implements Parcelable {

    public long clientId;
    public String address;//地址
    public String avatar;//头像
    public String cityCode;//城市编码
    public String cityName;//城市名称
    public String gender;//性别编码，m 男，f 女
    public String mobileNumber;//手机号码
    public String nickname;//昵称
    public String provinceCode;//省份编码
    public String signature;//签名

    /**
     * A field-by-field copy; a field added to the class needs a line here and in both Parcel
     * methods.
     */
    public ClientEntity(ClientPOJO clientPOJO) {
        this.clientId = clientPOJO.clientId;
        this.address = clientPOJO.address;
        this.avatar = clientPOJO.avatar;
        this.cityCode = clientPOJO.cityCode;
        this.cityName = clientPOJO.cityName;
        this.gender = clientPOJO.gender;
        this.mobileNumber = clientPOJO.mobileNumber;
        this.nickname = clientPOJO.nickname;
        this.provinceCode = clientPOJO.provinceCode;
        this.signature = clientPOJO.signature;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected ClientEntity(Parcel in) {
        clientId = in.readLong();
        address = in.readString();
        avatar = in.readString();
        cityCode = in.readString();
        cityName = in.readString();
        gender = in.readString();
        mobileNumber = in.readString();
        nickname = in.readString();
        provinceCode = in.readString();
        signature = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The long goes first. Swapping it with any string would shift every later read in the
        // Parcel constructor.
        dest.writeLong(clientId);
        // A null string is written with a null marker and reads back as null, so missing fields
        // survive the round trip.
        dest.writeString(address);
        dest.writeString(avatar);
        dest.writeString(cityCode);
        dest.writeString(cityName);
        dest.writeString(gender);
        dest.writeString(mobileNumber);
        dest.writeString(nickname);
        dest.writeString(provinceCode);
        dest.writeString(signature);
    }

    /**
     * Android looks this up by the static field name CREATOR; without it, unparcelling fails.
     */
    public static final Creator<ClientEntity> CREATOR = new Creator<ClientEntity>() {
        @Override
        public ClientEntity createFromParcel(Parcel in) {
            return new ClientEntity(in);
        }

        @Override
        public ClientEntity[] newArray(int size) {
            return new ClientEntity[size];
        }
    };

    /**
     * "m" gives 男 and "f" gives 女; any other code, or none, gives an empty string.
     */
    public String getGenderString() {
        // The constant comes first, so a null gender compares false instead of throwing.
        if ("m".equals(gender)) {
            return "男";
        } else if ("f".equals(gender)) {
            return "女";
        }
        return "";
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getAddress() {
        return address;
    }

    public String getSignature() {
        return signature;
    }
}
