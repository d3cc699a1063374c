/*
 * Exercises S3InterfaceService against a local S3 whose buckets are directories under a temporary
 * folder and which accepts only key pairs placed in AmazonS3Client.issued. Each request takes a
 * request id and leads to one report call to the game, keyed by that id. Its arguments hold an
 * error code and, on success, the object's last-modified time in seconds, its MD5 hex digest and
 * its size or body. Requests do not finish on their own: run() must follow them so the UI work,
 * the background AsyncTask work and the GL-thread reports all happen, and only then can report()
 * find the result.
 */
package com.gallador.cocoskit.services.aws;

import static com.gallador.cocoskit.services.aws.S3InterfaceService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.gallador.ogk.ServicesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nativegame.NativeGame;
import testsupport.Game;

/** S3 storage through the service the launched activity registers, on a local S3. */
@RunWith(RobolectricTestRunner.class)
public class S3InterfaceServiceTest {
    /**
     * JUnit deletes the folder after each test, so objects never carry over between tests.
     */
    @Rule public TemporaryFolder s3Root = new TemporaryFolder();

    /**
     * Holds AsyncTask work until run() calls runAll(), which lets a test queue several requests
     * before any of them executes.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private S3InterfaceService s3;

    @Before
    public void launch() {
        // The S3 side: its buckets live under this root, and it has issued one key pair.
        System.setProperty("s3.root", s3Root.getRoot().getPath());
        // Creates the saves bucket that most tests use; tests that need other buckets create their
        // own directories.
        new File(s3Root.getRoot(), "saves").mkdir();
        // issued is static, so it is cleared to drop keys issued by an earlier test.
        AmazonS3Client.issued.clear();
        issue(new BasicAWSCredentials("AKIAPUBLICKEY0000001", "public-secret"));
        // AsyncTask work runs when run() says, on the executor's own thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Game.launch();
        s3 = ServicesManager.instance.getService(S3InterfaceService.class);
    }

    @After
    public void stop() {
        // Clears the property so the root of a deleted temporary folder does not carry into later
        // tests.
        System.clearProperty("s3.root");
        background.shutdown();
    }

    @Test
    public void putThenGetGivesBackTheObject() {
        byte[] save = "{\"level\":12,\"gold\":3400}".getBytes();
        s3.setPublicCredentialsForBucket("saves", "AKIAPUBLICKEY0000001", "public-secret");
        // Whole seconds, since the report gives last-modified in seconds.
        long before = System.currentTimeMillis() / 1000;
        s3.putObject(1, "saves", "players/p1.json", save, "application/json");
        run();
        // A put report holds the id, the error code, last-modified seconds, the MD5 hex and the
        // size as a long.
        Object[] put = report("reportPutObjectResult", 1);
        assertEquals(ERROR_NONE, put[1]);
        long modified = (Long) put[2];
        assertTrue(modified >= before && modified <= System.currentTimeMillis() / 1000);
        assertEquals(md5(save), put[3]);
        assertEquals((long) save.length, put[4]);

        // With an empty etag the body comes back in full.
        s3.getObject(2, "saves", "players/p1.json", "");
        run();
        // A get report holds the id, the error code, the body, the content type, last-modified
        // seconds and the MD5.
        Object[] get = report("reportGetObjectResult", 2);
        assertEquals(ERROR_NONE, get[1]);
        assertArrayEquals(save, (byte[]) get[2]);
        assertEquals("application/json", get[3]);
        // A second of slack below the put time allows for the store's coarser clock.
        assertTrue((Long) get[4] >= modified - 1 && (Long) get[4] <= System.currentTimeMillis() / 1000);
        assertEquals(md5(save), get[5]);
        // Every report from the service must reach the game on the GL thread, never on the
        // background or UI thread.
        for (NativeGame.Call call : NativeGame.calls)
            if (call.className.equals("S3InterfaceService"))
                assertEquals("GLThread", call.thread);
    }

    @Test
    public void getWithTheCurrentEtagReportsNotModifiedUntilTheObjectChanges() {
        s3.setPublicCredentialsForBucket("saves", "AKIAPUBLICKEY0000001", "public-secret");
        s3.putObject(1, "saves", "p1", "first".getBytes(), "text/plain");
        run();
        // Passing the current MD5 as the etag yields ERROR_FILENOTMODIFIED with that MD5 echoed
        // back; once the object is replaced, the same old etag no longer matches and the new body
        // comes back.
        s3.getObject(2, "saves", "p1", md5("first".getBytes()));
        run();
        Object[] unchanged = report("reportGetObjectResult", 2);
        assertEquals(ERROR_FILENOTMODIFIED, unchanged[1]);
        assertEquals(md5("first".getBytes()), unchanged[5]);

        s3.putObject(3, "saves", "p1", "second".getBytes(), "text/plain");
        run();
        s3.getObject(4, "saves", "p1", md5("first".getBytes()));
        run();
        Object[] changed = report("reportGetObjectResult", 4);
        assertEquals(ERROR_NONE, changed[1]);
        assertArrayEquals("second".getBytes(), (byte[]) changed[2]);
    }

    @Test
    public void aBodyCutOffPartwayReportsAnErrorNotPartOfTheObject() {
        s3.setPublicCredentialsForBucket("saves", "AKIAPUBLICKEY0000001", "public-secret");
        s3.putObject(1, "saves", "p1", "whole save".getBytes(), "text/plain");
        run();
        // The connection drops after the first bytes of the body.
        s3.mapBucketToClients.put("saves", new AmazonS3Client(new BasicAWSCredentials("AKIAPUBLICKEY0000001", "public-secret")) {
            @Override
            public S3Object getObject(GetObjectRequest request) {
                return new S3Object(super.getObject(request).getObjectMetadata(), new SequenceInputStream(
                        new ByteArrayInputStream("whole".getBytes()), new InputStream() {
                            @Override
                            public int read() throws IOException { throw new IOException("Connection reset"); }
                        }));
            }
        });
        s3.getObject(2, "saves", "p1", "");
        run();
        Object[] get = report("reportGetObjectResult", 2);
        // The broken read must end in ERROR_UNKNOWN with an empty body, not with the five bytes
        // already read.
        assertEquals(ERROR_UNKNOWN, get[1]);
        assertArrayEquals(new byte[0], (byte[]) get[2]);
    }

    @Test
    public void metadataAndGetToFileWithProgress() throws Exception {
        // 20000 bytes of a varying pattern, large enough for the download to report progress more
        // than once.
        byte[] level = new byte[20000];
        for (int i = 0; i < level.length; i++)
            level[i] = (byte) (i * 31);
        s3.setPublicCredentialsForBucket("saves", "AKIAPUBLICKEY0000001", "public-secret");
        s3.putObject(1, "saves", "levels/7.bin", level, "application/octet-stream");
        run();
        long seconds = (Long) report("reportPutObjectResult", 1)[2];

        // Both requests are queued before run(), so they execute in the same pass.
        s3.getObjectMetadata(2, "saves", "levels/7.bin");
        // Nothing in the test creates the downloads directory before the download writes into it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/7.bin");
        s3.getObjectToFile(3, "saves", "levels/7.bin", file.getPath());
        run();
        for (Object[] result : new Object[][] { report("reportGetObjectMetadataResult", 2), report("reportGetObjectToFileResult", 3) }) {
            assertEquals(ERROR_NONE, result[1]);
            // The file system's clock is coarser than the wall clock: a second's slack.
            assertTrue((Long) result[2] >= seconds - 1 && (Long) result[2] <= System.currentTimeMillis() / 1000);
            assertEquals(md5(level), result[3]);
            assertEquals(20000L, result[4]);
        }
        assertArrayEquals(level, Files.readAllBytes(file.toPath()));
        // Each progress report's second argument counts the bytes since the last report, so
        // together they must add up to the whole 20000-byte object.
        List<NativeGame.Call> progress = NativeGame.callsTo("reportGetObjectToFileProgress");
        long sum = 0;
        for (NativeGame.Call call : progress)
            sum += (Long) call.args[1];
        assertTrue(progress.size() > 1);
        assertEquals(20000L, sum);
    }

    @Test
    public void userAndOpUserCredentialsOpenTheirBuckets() throws Exception {
        new File(s3Root.getRoot(), "user").mkdir();
        new File(s3Root.getRoot(), "op").mkdir();
        issue(new BasicSessionCredentials("ASIAUSERKEY000000001", "user-secret", "user-token"));
        issue(new BasicSessionCredentials("ASIAOPUSERKEY0000001", "op-secret", "op-token"));
        // The server encrypts the OP user's secret under the shared passphrase, with the first 16
        // bytes of the access key as IV, and sends it in Base64.
        String passphrase = "0123456789abcdef0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passphrase.getBytes(), "AES"),
                new IvParameterSpec("ASIAOPUSERKEY0000001".substring(0, 16).getBytes()));
        // Base64.DEFAULT ends the text with a newline, so the service must decode the secret with
        // that newline present.
        String encrypted = Base64.encodeToString(cipher.doFinal("op-secret".getBytes()), Base64.DEFAULT);

        // User credentials carry a session token as well as the key and secret.
        s3.setUserCredentialsForBucket("user", "ASIAUSERKEY000000001", "user-secret", "user-token");
        // The OP user's secret arrives encrypted, together with the passphrase; the put to op
        // succeeds only if the service recovers the secret the local S3 issued.
        s3.setCredentialsForOPUser("op", "ASIAOPUSERKEY0000001", encrypted, "op-token", passphrase);
        s3.putObject(1, "user", "u", new byte[] {1}, "x/y");
        s3.putObject(2, "op", "o", new byte[] {2}, "x/y");
        run();
        assertEquals(ERROR_NONE, report("reportPutObjectResult", 1)[1]);
        assertEquals(ERROR_NONE, report("reportPutObjectResult", 2)[1]);
    }

    @Test
    public void anOpUserSecretThatDoesNotDecryptSetsNoCredentials() {
        new File(s3Root.getRoot(), "op").mkdir();
        // A secret that does not decrypt leaves the bucket without credentials, so the later get
        // reports ERROR_NOCREDENTIALS.
        s3.setCredentialsForOPUser("op", "ASIAOPUSERKEY0000001", Base64.encodeToString(new byte[16], Base64.DEFAULT),
                "op-token", "0123456789abcdef0123456789abcdef");
        s3.getObject(1, "op", "o", "");
        run();
        assertEquals(ERROR_NOCREDENTIALS, report("reportGetObjectResult", 1)[1]);
    }

    @Test
    public void missingKeyAndRefusedCredentialsReportNotFound() {
        // The other bucket is given a secret the local S3 does not accept; a refused get, metadata
        // request or file download reports ERROR_FILENOTFOUND just as a missing key does, while
        // the refused put reports ERROR_UNKNOWN.
        new File(s3Root.getRoot(), "other").mkdir();
        s3.setPublicCredentialsForBucket("saves", "AKIAPUBLICKEY0000001", "public-secret");
        s3.setPublicCredentialsForBucket("other", "AKIAPUBLICKEY0000001", "wrong-secret");
        s3.getObject(1, "saves", "nobody", "");
        s3.getObject(2, "other", "p1", "");
        s3.getObjectMetadata(3, "saves", "nobody");
        s3.getObjectToFile(4, "saves", "nobody", new File(s3Root.getRoot(), "out/nobody").getPath());
        s3.putObject(5, "other", "p1", new byte[] {1}, "x/y");
        run();
        assertEquals(ERROR_FILENOTFOUND, report("reportGetObjectResult", 1)[1]);
        assertEquals(ERROR_FILENOTFOUND, report("reportGetObjectResult", 2)[1]);
        assertEquals(ERROR_FILENOTFOUND, report("reportGetObjectMetadataResult", 3)[1]);
        assertEquals(ERROR_FILENOTFOUND, report("reportGetObjectToFileResult", 4)[1]);
        assertEquals(ERROR_UNKNOWN, report("reportPutObjectResult", 5)[1]);
    }

    @Test
    public void aBucketWithoutCredentials() {
        // With no credentials set for saves, only getObject reports ERROR_NOCREDENTIALS.
        s3.getObject(1, "saves", "p1", "");
        s3.putObject(2, "saves", "p1", new byte[] {1}, "x/y");
        s3.getObjectMetadata(3, "saves", "p1");
        s3.getObjectToFile(4, "saves", "p1", new File(s3Root.getRoot(), "out/p1").getPath());
        run();
        assertEquals(ERROR_NOCREDENTIALS, report("reportGetObjectResult", 1)[1]);
        // The other calls report as their code says: put fails as unknown, the rest as not found.
        assertEquals(ERROR_UNKNOWN, report("reportPutObjectResult", 2)[1]);
        assertEquals(ERROR_FILENOTFOUND, report("reportGetObjectMetadataResult", 3)[1]);
        assertEquals(ERROR_FILENOTFOUND, report("reportGetObjectToFileResult", 4)[1]);
    }

    @Test
    public void clockDriftReachesEveryClient() {
        s3.setPublicCredentialsForBucket("saves", "AKIAPUBLICKEY0000001", "public-secret");
        s3.setUserCredentialsForBucket("user", "ASIAUSERKEY000000001", "user-secret", "user-token");
        // The drift reaches the clients already made for saves and user, and also the one made
        // afterwards for later, as each client's time offset shows.
        s3.setClientDriftFromRealTime(-95);
        s3.setPublicCredentialsForBucket("later", "AKIAPUBLICKEY0000001", "public-secret");
        for (String bucket : new String[] {"saves", "user", "later"})
            assertEquals(-95, s3.getClientForBucket(bucket).getTimeOffset());
    }

    /** Lets requests run as on a device: started on the UI thread, worked in the background, reported on the GL thread. */
    private void run() {
        // Idles the UI thread so the requests start their tasks, runs the queued background work,
        // idles again for anything that work posts back, then lets the game handle its GL-thread
        // reports.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        Game.settle();
    }

    /** The arguments of the one report of the method for the request. */
    private static Object[] report(String method, int requestId) {
        // Fails if two reports share the id or if none is found, naming the method and the id.
        Object[] found = null;
        for (NativeGame.Call call : NativeGame.callsTo(method))
            if (call.args[0].equals(requestId)) {
                assertEquals(null, found);
                found = call.args;
            }
        assertTrue(method + " for request " + requestId, found != null);
        return found;
    }

    private static void issue(AWSCredentials credentials) {
        // Keyed by access key id, so issuing the same id again replaces the earlier pair.
        AmazonS3Client.issued.put(credentials.getAWSAccessKeyId(), credentials);
    }

    private static String md5(byte[] data) {
        try {
            // Formats the digest as 32 lowercase hex digits, zero-padded so a digest with leading
            // zero bytes keeps its full length.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
