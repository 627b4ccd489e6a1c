/*
 * Runs a one-shot mail connection test from the command line and reports the outcome through the
 * process exit code. Flags are parsed into local settings and three required ones are checked. The
 * rest are packed as strings into a map, which goes to MailService.testMailResult along with the
 * ssl and tls switches. The exit status is 0 when the test returns true, and 1 on a validation
 * failure or a failed test.
 */
package lanmeren.trinity.testmail;

import java.util.HashMap;
import java.util.Map;

public class TestMail {
	 public static void main(String[] args)
	    {
	    	String server = "";
			String port = "";
			String ntlmDomain = "";
			String sender = "";
			String recipients = "";
			String subject = "Mail connect test";
			String message = "Mail connect OK.";
			String userid = "";
			String pwd = "";
			String keystorePath = "";
			String keystorePassword = "";
			String keystoreType = "";
			boolean signature = false;
			boolean ssl = false;
			boolean tls = false;
			boolean verbose = false;
			// Flag names match case-insensitively, and each value flag reads the argument after
			// it; a repeated flag keeps its last value, because later assignments overwrite
			// earlier ones.
			for(int i=0; i<args.length;i++)
			{
				if("-server".equalsIgnoreCase(args[i]))
					server= args[i+1];
				if("-port".equalsIgnoreCase(args[i]))
					port= args[i+1];
				if("-ntlmDomain".equalsIgnoreCase(args[i]))
					ntlmDomain= args[i+1];
				if("-sender".equalsIgnoreCase(args[i]))
					sender= args[i+1];
				if("-recipients".equalsIgnoreCase(args[i]))
					recipients= args[i+1];
				// An empty value keeps the default, so -subject "" still sends "Mail connect
				// test"; -message behaves the same way.
				if("-subject".equalsIgnoreCase(args[i]) && args[i+1].length()>0)
					subject=args[i+1];
				if("-message".equalsIgnoreCase(args[i]) && args[i+1].length()>0)
					message=args[i+1];
				if("-userid".equalsIgnoreCase(args[i]))
					userid=args[i+1];
				if("-pwd".equalsIgnoreCase(args[i]))
					pwd=args[i+1];			
				if("-keystorePath".equalsIgnoreCase(args[i]))
					keystorePath=args[i+1];	
				if("-keystorePassword".equalsIgnoreCase(args[i]))
					keystorePassword=args[i+1];	
				if("-keystoreType".equalsIgnoreCase(args[i]))
					keystoreType=args[i+1];	
				if("-signature".equalsIgnoreCase(args[i]))
					signature=true;	
				if("-ssl".equalsIgnoreCase(args[i]))
					ssl=true;	
				if("-tls".equalsIgnoreCase(args[i]))
					tls=true;
				if("-verbose".equalsIgnoreCase(args[i]))
					verbose=true;
			}		
	    		

	    		// Only the first missing field, checked in the order server, sender, recipients,
	    		// is reported, since the process exits right after printing it.
	    		if(server.isEmpty()){
	    			System.out.println("Server is empty");
	    			System.exit(1);
	    		}else if(sender.isEmpty()){
	    			System.out.println("Sender is empty");
	    			System.exit(1);
	    		}else if(recipients.isEmpty()){
	    			System.out.println("Recipients is empty");
	    			System.exit(1);

	    		}
	    	
        MailService mailService  = new MailService();
	    Map<String, String> mailMap = new HashMap<String, String>();
		mailMap.put("server", server);
		mailMap.put("port", port);
		mailMap.put("ntlmDomain", ntlmDomain);
		mailMap.put("sender", sender);
		mailMap.put("recipients", recipients);
		mailMap.put("subject", subject);
		mailMap.put("message", message);
		mailMap.put("userid", userid);
		mailMap.put("pwd", pwd);
		// The map holds only strings, so the signature switch is stored as "true" or "false",
		// while ssl and tls are passed to testMailResult as separate arguments.
		mailMap.put("signature", Boolean.toString(signature));
		mailMap.put("keystorePath", keystorePath);
		mailMap.put("keystorePassword", keystorePassword);
		mailMap.put("keystoreType", keystoreType);
		boolean testResult = mailService.testMailResult(mailMap, ssl, tls);
		// The service log is printed after the test has run and before the result line.
		if(verbose){
			System.out.println(mailService.getLog());
		}
		if(testResult){
			System.out.println("Mail test connection successfully");
			System.exit(0);
		}else{
			System.out.println("Fail to send mail");
			System.exit(1);

		}

    }
}
