/*
 * Answers DER timestamp requests with responses signed SM3withSM2 by one SM2 key made when the
 * class loads, and embeds that key's certificate, whose critical extended key usage allows
 * timeStamping only. Calls are synchronized, and tokens get serials 1, 2, 3 and so on.
 */
package cfca.mobile.scap;

import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Date;

/**
 * Stand-in for a timestamp authority's server, which can't be had here: it answers RFC 3161 requests with granted
 * responses, signed SM3withSM2 by a key of its own whose certificate the CA stand-in issues for timeStamping.
 */
public final class TimestampAuthority {

    private static final KeyPair KEY;
    private static final X509CertificateHolder CERT;
    private static long serial;

    static {
        try {
            KEY = ShadowNativeCrypto.keyPair(CERT_TYPE.CERT_SM2.code());
            CERT = CertificateAuthority.certify(SubjectPublicKeyInfo.getInstance(KEY.getPublic().getEncoded()),
                    "CN=Stand-in TSA,O=Test,C=CN", new Extension(Extension.extendedKeyUsage, true,
                            new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TimestampAuthority() {
    }

    /**
     * Answers a request.
     *
     * @param request the DER TimeStampReq
     * @return the DER TimeStampResp
     */
    public static synchronized byte[] respond(byte[] request) throws Exception {
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(ShadowNativeCrypto.BC)
                        .build("SM3withSM2", KEY.getPrivate(), CERT),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokens.addCertificates(new CollectionStore<>(Collections.singletonList(CERT)));
        return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                .generate(new TimeStampRequest(request), BigInteger.valueOf(++serial), new Date()).getEncoded();
    }
}
