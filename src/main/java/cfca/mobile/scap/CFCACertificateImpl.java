/*
 * Holds the fields of one parsed certificate as immutable values and exposes them through the
 * CFCACertificate getters. Instances are made either by Builder, which takes validity times in
 * seconds and algorithm and usage as int codes and converts them when each setter is called, or by
 * the Parcel constructor through CREATOR. writeToParcel and the Parcel constructor must handle the
 * fields in the same order. Getters derive some views on each call: a Base64 string, Date objects
 * and a comma-normalised DN.
 */
package cfca.mobile.scap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.scap.annotation.DoNotStrip;

import java.util.Arrays;
import java.util.Date;

/**
 * 保存证书的一些重要信息，被序列化后供上层交互
 * CFCACertificate的实现类
 */
@DoNotStrip
class CFCACertificateImpl implements CFCACertificate {

    /**
     * serialNumber 证书序列号
     */
    private final String serialNumber;

    /**
     * issuerDN 证书的IssuerDN
     */
    private final String issuerDN;

    /**
     * notBeforeMSec 证书有效期开始时间
     */
    private final long notBeforeMSec;

    /**
     * notAfterMSec 证书有效期截止时间
     */
    private final long notAfterMSec;

    /**
     * subjectDN 证书的subjectDN
     */
    private final String subjectDN;

    /**
     * subjectCN 证书的CN
     */
    private final String subjectCN;

    /**
     * cert 证书使用的算法
     */
    private final CFCAPublicConstant.CERT_TYPE cert;

    /**
     * usage 证书用法
     */
    private final CFCAPublicConstant.KEY_USAGE usage;

    /**
     * content 证书encode
     */
    private final byte[] content;

    /**
     * publicKey 证书的公钥
     */
    private final byte[] publicKey;

    /**
     * Each setter stores one value and returns this so calls can be chained. A setter that is
     * never called leaves its field null or 0, and build passes the builder to the private
     * constructor, which copies every field as is.
     */
    @DoNotStrip
    static class Builder {
        private String serialNumber;
        private String issuerDN;
        private long notBeforeMSec;
        private long notAfterMSec;
        private String subjectDN;
        private String subjectCN;
        private CFCAPublicConstant.CERT_TYPE cert;
        private CFCAPublicConstant.KEY_USAGE usage;
        private byte[] content;
        private byte[] publicKey;

        public Builder serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder issuerDN(String issuerDN) {
            this.issuerDN = issuerDN;
            return this;
        }

        /**
         * Takes seconds and stores milliseconds, so 1700000000 becomes 1700000000000, the unit
         * Date expects in getNotBefore. notAfter below does the same.
         */
        public Builder notBefore(long notBeforeSec) {
            this.notBeforeMSec = notBeforeSec * 1000;
            return this;
        }

        public Builder notAfter(long notAfterSec) {
            this.notAfterMSec = notAfterSec * 1000;
            return this;
        }

        public Builder subjectDN(String subjectDN) {
            this.subjectDN = subjectDN;
            return this;
        }

        public Builder subjectCN(String subjectCN) {
            this.subjectCN = subjectCN;
            return this;
        }

        /**
         * The int is turned into an enum right away through convertToCert, so the builder only
         * ever holds a CERT_TYPE constant.
         */
        public Builder certType(int certType) {
            this.cert = CFCACertificateImpl.convertToCert(certType);
            return this;
        }

        public Builder usage(int usage) {
            this.usage = CFCACertificateImpl.convertToUsage(usage);
            return this;
        }

        public Builder content(byte[] content) {
            this.content = content;
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public CFCACertificate build() {
            return new CFCACertificateImpl(this);
        }
    }

    private CFCACertificateImpl(Builder builder) {
        this.serialNumber = builder.serialNumber;
        this.issuerDN = builder.issuerDN;
        this.notBeforeMSec = builder.notBeforeMSec;
        this.notAfterMSec = builder.notAfterMSec;
        this.subjectDN = builder.subjectDN;
        this.subjectCN = builder.subjectCN;
        this.cert = builder.cert;
        this.usage = builder.usage;
        this.content = builder.content;
        this.publicKey = builder.publicKey;
    }

    @Override
    public String getCertEncode() {
        // NO_WRAP yields a single Base64 string with no line breaks inserted.
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getIssuerDN() {
        return issuerDN;
    }

    @Override
    public Date getNotBefore() {
        // Builds a new Date on each call from the stored milliseconds. If notBefore was never set,
        // this returns the epoch, because the field is 0.
        return new Date(notBeforeMSec);
    }

    @Override
    public Date getNotAfter() {
        return new Date(notAfterMSec);
    }

    @Override
    public String getSubjectDN() {
        return subjectDN;
    }

    @Override
    public String getSubjectDNForRA() {
        if (TextUtils.isEmpty(subjectDN)) {
            return null;
        }
        // Drops the space after each comma, so "CN=a, O=b" becomes "CN=a,O=b". A null or empty
        // subjectDN returns null from the check above.
        return subjectDN.replace(", ", ",");
    }

    @Override
    public String getSubjectCN() {
        return subjectCN;
    }

    @Override
    public byte[] getDercode() {
        // Returns a copy, so changes a caller makes to the result do not reach the stored
        // certificate bytes.
        return Arrays.copyOf(content, content.length);
    }

    @Override
    public byte[] getPublicKey() {
        // Unlike getDercode, this returns the very array the builder received, not a copy.
        return publicKey;
    }

    @Override
    @Deprecated
    public CFCAPublicConstant.CERT_TYPE getCert() {
        return cert;
    }

    @Override
    public CFCAPublicConstant.CERT_TYPE getCertType() {
        return cert;
    }

    @Override
    public CFCAPublicConstant.KEY_USAGE getKeyUsage() {
        return usage;
    }

    /**
     * Only codes 0 and 1 are matched explicitly. Every other int, whether 2 or an unknown value
     * such as 7, maps to CERT_SM2.
     */
    private static CFCAPublicConstant.CERT_TYPE convertToCert(int certType) {
        if (certType == CFCAPublicConstant.CERT_TYPE.CERT_RSA1024.code()) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA1024;
        } else if (certType == CFCAPublicConstant.CERT_TYPE.CERT_RSA2048.code()) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA2048;
        } else {
            return CFCAPublicConstant.CERT_TYPE.CERT_SM2;
        }
    }

    /**
     * Codes 0, 1 and 2 are matched explicitly. Code 3, and any value outside 0 to 3, falls through
     * to USAGE_SIGN_AND_ENCRYPT.
     */
    private static CFCAPublicConstant.KEY_USAGE convertToUsage(int usage) {
        if (usage == CFCAPublicConstant.KEY_USAGE.USAGE_NONE.code()) {
            return CFCAPublicConstant.KEY_USAGE.USAGE_NONE;
        } else if (usage == CFCAPublicConstant.KEY_USAGE.USAGE_SIGN.code()) {
            return CFCAPublicConstant.KEY_USAGE.USAGE_SIGN;
        } else if (usage == CFCAPublicConstant.KEY_USAGE.USAGE_ENCRYPT.code()) {
            return CFCAPublicConstant.KEY_USAGE.USAGE_ENCRYPT;
        } else {
            return CFCAPublicConstant.KEY_USAGE.USAGE_SIGN_AND_ENCRYPT;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field, since a Parcel stores values without names.
        dest.writeString(this.serialNumber);
        dest.writeString(this.issuerDN);
        dest.writeLong(this.notBeforeMSec);
        dest.writeLong(this.notAfterMSec);
        dest.writeString(this.subjectDN);
        dest.writeString(this.subjectCN);
        // Enums are written as their ordinal, with -1 standing for null. This ties the parcel
        // format to the declaration order of CERT_TYPE and KEY_USAGE.
        dest.writeInt(this.cert == null ? -1 : this.cert.ordinal());
        dest.writeInt(this.usage == null ? -1 : this.usage.ordinal());
        dest.writeByteArray(this.content);
        dest.writeByteArray(this.publicKey);
    }

    protected CFCACertificateImpl(Parcel in) {
        this.serialNumber = in.readString();
        this.issuerDN = in.readString();
        this.notBeforeMSec = in.readLong();
        this.notAfterMSec = in.readLong();
        this.subjectDN = in.readString();
        this.subjectCN = in.readString();
        int tmpCert = in.readInt();
        // The ordinal is used to index values(), so a stored number outside the enum's range
        // throws ArrayIndexOutOfBoundsException, while -1 restores null.
        this.cert = tmpCert == -1 ? null : CFCAPublicConstant.CERT_TYPE.values()[tmpCert];
        int tmpUsage = in.readInt();
        this.usage = tmpUsage == -1 ? null : CFCAPublicConstant.KEY_USAGE.values()[tmpUsage];
        this.content = in.createByteArray();
        this.publicKey = in.createByteArray();
    }

    /**
     * Parcelable looks up this static field to rebuild instances. createFromParcel delegates to
     * the Parcel constructor, and newArray sizes typed arrays.
     */
    public static final Parcelable.Creator<CFCACertificateImpl> CREATOR = new Parcelable.Creator<CFCACertificateImpl>() {
        @Override
        public CFCACertificateImpl createFromParcel(Parcel source) {
            return new CFCACertificateImpl(source);
        }

        @Override
        public CFCACertificateImpl[] newArray(int size) {
            return new CFCACertificateImpl[size];
        }
    };
}
