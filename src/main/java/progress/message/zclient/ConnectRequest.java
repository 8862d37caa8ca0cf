/*
 * Holds an immutable user id and application id pair, marked Serializable so it can pass through
 * Java object serialization.
 */
package progress.message.zclient;

import java.io.Serializable;

public  class ConnectRequest implements Serializable {
	
	private final String uid;
	private final String appid;
	
	public ConnectRequest(String uid, String appid) {
		this.uid = uid;
		this.appid = appid;
	}

	public String getAppid() {
		return appid;
	}

	public String getUid() {
		return uid;
	}	

}
