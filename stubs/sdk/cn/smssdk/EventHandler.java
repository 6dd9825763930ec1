// Stand-in for the SMS SDK's event handler: receives the results of SMSSDK's calls.
package cn.smssdk;

public class EventHandler {
	public void afterEvent(int event, int result, Object data) {
	}
}
