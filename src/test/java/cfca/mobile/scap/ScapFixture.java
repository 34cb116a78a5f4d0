package cfca.mobile.scap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.exception.CodeException;

import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Gives each test a new SCAP on its own files directory, taken as an app takes it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScapFixture {
    static final String PIN = "123456";

    Context context;
    SCAP scap;

    @Before
    public void newInstance() throws Exception {
        // SCAP keeps its first instance for the whole JVM, while each test has a new files directory.
        Field instance = SCAP.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        scap = SCAP.getInstance(context);
    }

    /**
     * Requests a certificate, has the CA stand-in issue it with those KeyUsage bits, and imports it.
     */
    CFCACertificate enroll(CERT_TYPE type, int keyUsage) throws Exception {
        String cert = CertificateAuthority.issue(scap.generateCertReq(type, PIN), CFCAPublicConstant.SUBJECT, keyUsage);
        scap.importCertificate(cert);
        return scap.parseCertificateBase64(cert);
    }

    static void assertCode(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(CodeException.class, call).getCode());
    }
}
