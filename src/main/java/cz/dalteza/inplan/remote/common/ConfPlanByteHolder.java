/*
 * Carries raw configuration and plan bytes, the pair ConfPlanMessageConverter zips and unzips.
 */
package cz.dalteza.inplan.remote.common;

public class ConfPlanByteHolder {

	private byte[] conf;
	private byte[] plan;

	public ConfPlanByteHolder(byte[] conf, byte[] plan) {
		this.conf = conf;
		this.plan = plan;
	}

	public byte[] getConf() {
		return conf;
	}

	public byte[] getPlan() {
		return plan;
	}
}
