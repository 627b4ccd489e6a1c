/*
 * Runs the TestMail program in a separate JVM against a GreenMail server started for each test,
 * then checks its exit code, its printed output and the mail the server received. The static block
 * points GreenMail's TLS keystore at the test PKCS12 file before the rule starts the servers. The
 * child JVM trusts that same file, so SSL connections succeed.
 */
package lanmeren.trinity.testmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit4.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

public class TestMailTest {
	private static final String KEYSTORE = "src/test/resources/localhost.p12";

	static {
		System.setProperty("greenmail.tls.keystore.file", KEYSTORE);
		System.setProperty("greenmail.tls.keystore.password", "secret");
	}

	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.ALL);

	/**
	 * Puts fixed server, sender and port options before args, so a -port in args comes after the
	 * default one. The captured output is the assertion message, which shows what the program
	 * printed when the exit status is wrong.
	 */
	private String run(int status, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-Djavax.net.ssl.trustStore=" + KEYSTORE,
				"-Djavax.net.ssl.trustStorePassword=secret", "-cp", System.getProperty("java.class.path"),
				"lanmeren.trinity.testmail.TestMail", "-server", "localhost", "-sender", "me@localhost", "-port", "3025"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, status, process.waitFor());
		return output;
	}

	@Test
	public void sendsToEveryRecipient() throws Exception {
		assertEquals("Mail test connection successfully\n", run(0, "-recipients", "a@localhost,b@localhost"));
		assertEquals(2, greenMail.getReceivedMessages().length);
	}

	@Test
	public void reportsMissingRecipients() throws Exception {
		assertEquals("Recipients is empty\n", run(1));
	}

	@Test
	public void failsOnWrongPassword() throws Exception {
		// Registering this user makes the server check credentials, so the pwd x is refused.
		greenMail.setUser("me", "secret");
		assertEquals("Fail to send mail\n", run(1, "-recipients", "a@localhost", "-userid", "me", "-pwd", "x"));
	}

	@Test
	public void sendsSignedMailOverSslVerbose() throws Exception {
		String output = run(0, "-port", "3465", "-ssl", "-recipients", "a@localhost", "-signature",
				"-keystorePath", KEYSTORE, "-keystorePassword", "secret", "-verbose");
		assertTrue(output.contains("MAIL FROM:<me@localhost>"));
		assertTrue(greenMail.getReceivedMessages()[0].getContentType().startsWith("multipart/signed"));
	}
}
