/*
 * Sends one test mail over SMTP from a map of string settings and keeps the JavaMail session's
 * debug trace plus any failure in an in-memory log. testMailResult builds the session properties,
 * optionally wraps the body in an S/MIME signature through sign, and sends; getLog returns
 * everything written so far. The log belongs to the instance, so it grows with each send.
 */
package lanmeren.trinity.testmail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

public class MailService {
	/**
	 * Collects the debug output and exception text of every call; nothing here ever clears it.
	 */
	private ByteArrayOutputStream log = new ByteArrayOutputStream();

	/**
	 * Returns true only if Transport.send returns normally; any exception, including a
	 * NullPointerException from a key that is absent from mailMap, is printed to the log and gives
	 * false. Keys checked with isEmpty must be present even when they have no value.
	 */
	public boolean testMailResult(Map<String, String> mailMap, boolean ssl, boolean tls) {
		PrintStream out = new PrintStream(log, true);
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", mailMap.get("server"));
			// An empty port leaves the JavaMail default port in place.
			if (!mailMap.get("port").isEmpty())
				props.put("mail.smtp.port", mailMap.get("port"));
			if (!mailMap.get("ntlmDomain").isEmpty())
				props.put("mail.smtp.auth.ntlm.domain", mailMap.get("ntlmDomain"));
			props.put("mail.smtp.ssl.enable", Boolean.toString(ssl));
			props.put("mail.smtp.starttls.enable", Boolean.toString(tls));
			Session session = Session.getInstance(props);
			session.setDebugOut(out);
			session.setDebug(true);
			MimeMessage mail = new MimeMessage(session);
			mail.setFrom(new InternetAddress(mailMap.get("sender")));
			mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailMap.get("recipients")));
			mail.setSubject(mailMap.get("subject"));
			if (Boolean.parseBoolean(mailMap.get("signature")))
				mail.setContent(sign(mailMap));
			else
				mail.setText(mailMap.get("message"));
			// A null user sends without AUTH.
			String userid = mailMap.get("userid");
			Transport.send(mail, userid.isEmpty() ? null : userid, mailMap.get("pwd"));
			return true;
		} catch (Exception e) {
			out.println(e);
			return false;
		}
	}

	/**
	 * Loads the keystore at keystorePath, using the default type when keystoreType is empty, and
	 * signs the message text with SHA256withRSA. The keystore password also unlocks the key, and
	 * the signer's certificate chain travels with the signature.
	 */
	private MimeMultipart sign(Map<String, String> mailMap) throws Exception {
		String type = mailMap.get("keystoreType");
		KeyStore keystore = KeyStore.getInstance(type.isEmpty() ? KeyStore.getDefaultType() : type);
		char[] password = mailMap.get("keystorePassword").toCharArray();
		try (FileInputStream in = new FileInputStream(mailMap.get("keystorePath"))) {
			keystore.load(in, password);
		}
		// When several key entries exist, the last one in alias order is used; entries that hold
		// only certificates are skipped.
		String alias = null;
		for (String name : Collections.list(keystore.aliases()))
			if (keystore.isKeyEntry(name))
				alias = name;
		SMIMESignedGenerator generator = new SMIMESignedGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				(PrivateKey) keystore.getKey(alias, password), (X509Certificate) keystore.getCertificate(alias)));
		generator.addCertificates(new JcaCertStore(Arrays.asList(keystore.getCertificateChain(alias))));
		MimeBodyPart body = new MimeBodyPart();
		body.setText(mailMap.get("message"));
		return generator.generate(body);
	}

	public String getLog() {
		return log.toString();
	}
}
