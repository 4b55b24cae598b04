package cn.miletro.a9.libice;

/**
 * ICE回调监听器
 */
public interface IceTransListener {

	/**
	 * 完成
	 *
	 * @param id
	 * @param errorCode
	 */
	void onComplete(int id, int errorCode);

	/**
	 * 当有数据时
	 *
	 * @param id
	 * @param address
	 * @param port
	 * @param data
	 */
	void onRxData(int id, String address, int port, byte[] data);
}
