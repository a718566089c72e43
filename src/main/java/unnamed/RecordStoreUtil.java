/*
 * Stores a single PaymentOrder per record store using MIDP RMS, serialised with Data streams into
 * the store's only record. load and save both open the store through openRecordStore, which builds
 * the store name from the prefix, key, channel and version, so both must get the same arguments to
 * reach the same data. save writes an int extraA and writes the other fields only when extraA is
 * below localVersion. load reads them back in the same order under the same condition. Failures
 * are printed and become a null result or a skipped write.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 记录存储工具类
 */
public final class RecordStoreUtil {

	/**
	 * 打开记录存储器
	 * @param operatorPrefix_str 运营商前缀
	 * @param key 记录key
	 * @param channel 渠道号
	 * @param phone 手机型号
	 * @param localVersion 本地版本
	 * @return 记录存储器
	 */
	private static RecordStore openRecordStore(
			String operatorPrefix_str, String key, String channel, String phone,
			int localVersion) {
		RecordStore recordStore_rs = null;
		try {
			// A null or empty channel becomes "00", so both cases open the same store.
			if (channel == null || channel.length() == 0) {
				channel = "00";
			}

			int v = localVersion;
			if (phone != null) {
				phone.length();
			}

			// Example: prefix "a", key "k", channel null, version 3 gives "dcnak003". RMS rejects
			// names over 32 characters, and that failure is caught below, so the method returns
			// null.
			StringBuffer recordName = new StringBuffer();
			recordName.append("dcn").append(operatorPrefix_str).append(key)
					.append(channel).append(v);
			// This creates the store if it does not exist, with access and writing open to other
			// suites.
			recordStore_rs = RecordStore.openRecordStore(
					recordName.toString(), true,
					RecordStore.AUTHMODE_ANY, true);

			return recordStore_rs;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recordStore_rs;
	}

	/**
	 * 从本地存储读取支付订单
	 * @param operatorPrefix_str 运营商前缀
	 * @param key 记录key
	 * @param channel 渠道号
	 * @param phone 手机型号
	 * @param localVersion 本地版本
	 * @return 支付订单
	 */
	public static PaymentOrder load(
			String operatorPrefix_str, String key, String channel, String phone,
			int localVersion) {
		try {
			RecordStore recordStore_rs = openRecordStore(
					operatorPrefix_str, key, channel, phone, localVersion);
			if (recordStore_rs == null) {
				return null;
			}

			// 记录不存在
			if (recordStore_rs.getNumRecords() == 0) {
				try {
					recordStore_rs.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			// 读取内容
			byte[] record = new byte[recordStore_rs.getRecordSize(1)];
			int size = recordStore_rs.getRecord(1, record, 0);
			ByteArrayInputStream bais = new ByteArrayInputStream(record, 0,
					size);
			DataInputStream dis = new DataInputStream(bais);

			PaymentOrder order = new PaymentOrder();
			order.extraA = dis.readInt();

			// Example with localVersion 3: a stored extraA of 2 reads every field, while 3 leaves
			// them at PaymentOrder's defaults. The length check stops the reads when the record
			// holds only the 4-byte int.
			if (order.extraA < localVersion && record.length > 4) {
				order.unitPrice = dis.readInt();
				order.chargeNumber = dis.readUTF();
				order.chargeContent = dis.readUTF();
				order.chargeHint = dis.readUTF();
				order.chargeCount = dis.readInt();
				order.freeNumber = dis.readUTF();
				order.freeContent = dis.readUTF();
				order.enabled = dis.readBoolean();
				order.extraB = dis.readInt();
				order.timestamp = dis.readLong();
			}

			bais.close();
			dis.close();

			recordStore_rs.closeRecordStore();

			return order;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 本地存储支付订单
	 * @param paymentOrder 支付订单
	 * @param operatorPrefix_str 运营商前缀
	 * @param key 记录key
	 * @param channel 渠道号
	 * @param phone 手机型号
	 * @param localVersion 本地版本
	 */
	public static void save(PaymentOrder paymentOrder,
			String operatorPrefix_str, String key, String channel, String phone,
			int localVersion) {
		RecordStore recordStore_rs = openRecordStore(
				operatorPrefix_str, key, channel, phone, localVersion);

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(paymentOrder.extraA);

			// This matches the condition and field order in load, so any change here must be made
			// in both methods.
			if (paymentOrder.extraA < localVersion) {
				dos.writeInt(paymentOrder.unitPrice);
				// writeUTF throws on a null string, and the catch below then stores nothing.
				dos.writeUTF(paymentOrder.chargeNumber);
				dos.writeUTF(paymentOrder.chargeContent);
				dos.writeUTF(paymentOrder.chargeHint);
				dos.writeInt(paymentOrder.chargeCount);
				dos.writeUTF(paymentOrder.freeNumber);
				dos.writeUTF(paymentOrder.freeContent);
				dos.writeBoolean(paymentOrder.enabled);
				dos.writeInt(paymentOrder.extraB);
				dos.writeLong(paymentOrder.timestamp);
			}

			byte[] payload = baos.toByteArray();
			// In a new store the first added record gets ID 1, which is the ID that load reads and
			// the else branch replaces.
			if (recordStore_rs.getNumRecords() == 0) {
				// 新增
				recordStore_rs.addRecord(payload, 0, payload.length);
			} else {
				// 替换
				recordStore_rs.setRecord(1, payload, 0, payload.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The store is closed even when serialising or writing failed.
		try {
			recordStore_rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
