/*
 * Base class for the SCAP tests. Before each test it clears the kept SCAP instance by reflection
 * and takes a new one from the Robolectric application, so no certificates carry over between
 * tests. Its helpers enroll a certificate, rebuild an X509Certificate from DER, verify the first
 * signer of a CMS signature, and check a CodeException's code.
 */
package cfca.mobile.scap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.exception.CodeException;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Gives each test a new SCAP on its own files directory, taken as an app takes it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScapFixture {
    /**
     * Every enrolled key is stored under this PIN, and tests that change it change it back.
     */
    static final String PIN = "123456";

    Context context;
    SCAP scap;

    @Before
    public void newInstance() throws Exception {
        // SCAP keeps its first instance for the whole JVM, while each test has a new files directory.
        Field instance = SCAP.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field instance to null makes the next getInstance build a new SCAP on
        // this test's context. The field name given above must stay in step with SCAP's.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        scap = SCAP.getInstance(context);
    }

    /**
     * Requests a certificate, has the CA stand-in issue it with those KeyUsage bits, and imports it.
     */
    CFCACertificate enroll(CERT_TYPE type, int keyUsage) throws Exception {
        // The request and the import must use the same scap, because the key made for the request
        // waits there. The return value is parsed from the Base64 string, not read back from the
        // store.
        String cert = CertificateAuthority.issue(scap.generateCertReq(type, PIN), CFCAPublicConstant.SUBJECT, keyUsage);
        scap.importCertificate(cert);
        return scap.parseCertificateBase64(cert);
    }

    static X509Certificate certificate(CFCACertificate cert) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getDercode()));
    }

    /**
     * Reads a Base64 CMS SignedData, with its content when that is given apart, and checks that its first signer,
     * whose certificate is cert, verifies.
     */
    static CMSSignedData signedData(CFCACertificate cert, String p7, byte[] content) throws Exception {
        byte[] der = Base64.decode(p7);
        // When content is given the DER is read as detached. Null means the content must be
        // inside.
        CMSSignedData data = content == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(content), der);
        SignerInformation signer = data.getSignerInfos().iterator().next();
        // Only the first signer is checked, against cert's public key through the BC provider.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(ShadowNativeCrypto.BC).build(certificate(cert))));
        return data;
    }

    static void assertCode(int code, ThrowingRunnable call) {
        // assertThrows fails unless a CodeException is thrown. The int code is then widened to
        // long and compared with getCode.
        assertEquals(code, assertThrows(CodeException.class, call).getCode());
    }
}
