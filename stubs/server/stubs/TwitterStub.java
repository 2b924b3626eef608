/* Part of the stand-in servers: Twitter (api.twitter.com, www.twitter.com, twitter.com) and bit.ly (api.bit.ly). */
package stubs;

import java.util.Map;

final class TwitterStub {

	StubServer.Reply content(String path) {
		return null;
	}

	StubServer.Reply handle(String host, String method, String path, Map<String, String> params, String authorization) {
		return null;
	}
}
