/*
 * Checks JSonService's signed calls to the test store and how it reports failures. The failures
 * covered are a rejected ticket, an unknown signing key, an empty or malformed body, and a refused
 * connection. Each reply is read as a SonSuccess error code.
 */
package net.melsafen.jhub.service;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

import net.melsafen.StoreTest;
import net.melsafen.jhub.CharkhoneSdkApp;
import net.melsafen.jhub.json.ReqGeneric;
import net.melsafen.jhub.json.ReqSkuListDetail;
import net.melsafen.jhub.json.SonSkuDetails;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.URLFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class JSonServiceTest extends StoreTest {

    private static int code(SonSuccess reply) {
        return reply.getErrorCode();
    }

    @Test
    public void signedCallsComeBackDecodedWithAndWithoutGzip() {
        // The default service compresses its request body, and the reply is still decoded into the
        // SKU list.
        assertEquals("[{\"productId\":\"gas\",\"type\":\"inapp\",\"price\":25000,\"title\":\"A tank of gas\"}]",
                JHubService.getInstance().getSkuListDetails("[\"gas\"]", "inapp", packageName).getSkus().toString());

        ReqSkuListDetail request = new ReqSkuListDetail();
        request.setSkuList("[\"premium\"]");
        request.setType("subs");
        request.setPackageName(packageName);
        // The override sends the same kind of request uncompressed, so both encodings are covered.
        JSonService plain = new JSonService() {
            @Override
            public boolean shouldUseGzipForRequest() {
                return false;
            }
        };
        SonSkuDetails details = (SonSkuDetails) plain.callJSonSyncService(URLFactory.URL_BASE, "ws/inApp2/skuDetails",
                request, SonSkuDetails.class, null);
        assertEquals(1, details.getSkus().size());

        // getAccount must succeed after sign-in. Only the MSISDN lookup returns error 256 with a
        // detail.
        assertNull(JHubService.getInstance().getAccount(signIn()).getErrorCode());
        SonSuccess msisdn = JHubService.getInstance().getMSISDN();
        assertEquals(256, code(msisdn));
        assertEquals("The mobile number is unknown: this store is on no operator's network.", msisdn.getErrorDetail());
    }

    @Test
    public void failuresComeBackAsErrorCodes() throws Exception {
        assertEquals(401, code(JHubService.getInstance().getAccount("unknown-ticket")));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The store has never seen this freshly generated key, so a signed call made with it gets
        // 401. The key stays in the static field afterwards.
        CharkhoneSdkApp.signKey = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
        assertEquals(401, code((SonSuccess) new JSonService().callJSonSyncService(URLFactory.URL_BASE,
                "ws/account/msisdn", new ReqGeneric(), SonSuccess.class, null)));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each context is named by its body's length: "/0/" serves an empty body and "/9/" serves
        // "{not json".
        for (final String body : new String[]{"", "{not json"}) {
            server.createContext("/" + body.length() + "/", exchange -> {
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            });
        }
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        JSonService service = new JSonService();
        // Both the empty reply and the malformed reply come back as error code 99.
        assertEquals(99, code((SonSuccess) service.callJSonSyncService(base, "0/", null, SonSuccess.class, null)));
        assertEquals(99, code((SonSuccess) service.callJSonSyncService(base, "9/", null, SonSuccess.class, null)));
        server.stop(0);

        // The port is closed before use, so the call is refused and returns 98. UtilTest maps 98
        // to the failed_connect text.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(98, code((SonSuccess) service.callJSonSyncService("http://localhost:" + closed.getLocalPort() + "/",
                "ws/account/msisdn", null, SonSuccess.class, null)));
    }

}
