package net.telvaza.remote.example;

import java.util.Arrays;

import net.telvaza.remote.client.Client;

/**
 * The example's client: GreeterClient HOST:PORT NAME... prints the server's greeting for the names,
 * or the exception that the call threw.
 */
public class GreeterClient {

	public static void main(String[] args) {
		// No fingerprint is given; the connection below doesn't use TLS.
		Client.init(null, 4096, 4096, 5000);
		Greeter greeter = Client.connect(args[0], false, Greeter.class);
		try {
			// With no names after HOST:PORT this prints the NobodyException.
			System.out.println(greeter.greet(Arrays.copyOfRange(args, 1, args.length)));
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}
}
