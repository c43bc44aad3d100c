/*
 * Carries one command's parameters as a Bundle under dotted keys, grouped by prefixes such as
 * operationData, multiHostData, mifareData, commandInfo and receiptInfo. Values arrive through the
 * setters or wholesale from a Bundle or another InData, and they leave through typed getters or
 * through getPacket, which merges them into a caller's Bundle. String setters ignore null or empty
 * input, so an earlier value stays. Getters fall back to an empty string, -1, 0 or false when a
 * key is absent. Command types are kept as enum names and read back with valueOf, giving ERROR for
 * anything missing or unknown.
 */
package ru.valvaza.capskernel.command;

import android.os.Bundle;

import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;

public class InData {
	/**
	 * Every constructor makes a fresh Bundle, so a put on one copy does not change the top-level
	 * entries of another.
	 */
	private final Bundle requestData;

	public InData(long idObj, String type) {
		this.requestData = new Bundle();
		// A null or empty type is not stored, so getCommandType then returns ERROR.
		setReqId(idObj);
		setCommandType(type);
	}

	public InData(InData other) {
		this.requestData = new Bundle();
		this.requestData.putAll(other.requestData);
	}

	public InData(Bundle extras) {
		this.requestData = new Bundle();
		this.requestData.putAll(extras);
	}

	/**
	 * Reads capsType, a key that no setter here writes and that is distinct from the
	 * operationData.type used by getCommandType; it arrives only through the copy constructors.
	 */
	public String getCAPSTypeCommand() {
		return requestData.getString("operationData.capsType", "");
	}

	public String getTargetCAPSTypeCommand() {
		return requestData.getString("operationData.capsTargetType", "");
	}

	public long getReqId() {
		return requestData.getLong("operationData.idObj", -1);
	}
	private void setReqId(long id) {
		requestData.putLong("operationData.idObj", id);
	}
	private void setCommandType(String reqType) {
		if (reqType == null || reqType.isEmpty())
			return;
		requestData.putString("operationData.type", reqType);
	}

	/**
	 * An absent key is logged as an error. A stored name that is null or not an eCommand constant
	 * makes valueOf throw, which is logged at info level. Both cases return ERROR.
	 */
	public eCommand getCommandType() {
		try {
			if (requestData.containsKey("operationData.type")) {
				return eCommand.valueOf(requestData.getString("operationData.type"));
			} else {
				CAPSLog.e(InData.class, "REQ_COMMAND not contains");
			}
		} catch (Exception ex) {
			CAPSLog.i(InData.class, "Exception:" + ex.getMessage());
		}
		return eCommand.ERROR;
	}


	public void updateCommandType(eCommand commandType) {
		// The default only labels the log line when no type has been stored yet.
		String currentType = requestData.getString("operationData.type", "updInData");
		String newType = String.valueOf(commandType);
		CAPSLog.i(InData.class, "Curr:[" + currentType + "], new:[" + newType + "]");
		// Stored as name() so that getCommandType's valueOf reads it back exactly.
		requestData.putString("operationData.type", commandType.name());
	}

	public void setTargetCommandType(eCommand type) {
		// Uses targetType, not the capsTargetType read by getTargetCAPSTypeCommand.
		requestData.putString("operationData.targetType", type.name());
	}

	public eCommand getTargetCommandType() {
		try {
			// Unlike getCommandType, a missing key returns ERROR without logging.
			if (requestData.containsKey("operationData.targetType")) {
				return eCommand.valueOf(requestData.getString("operationData.targetType"));
			}
		} catch (Exception ex) {
			CAPSLog.i(InData.class, "Exception:" + ex.getMessage());
		}
		return eCommand.ERROR;
	}


	/**
	 * The amount is kept as the caller's string; no parsing or format check happens here.
	 */
	public String getAmount() {
		return requestData.getString("operationData.amount", "");
	}
	public InData setAmount(String amount) {
		if (amount == null || amount.isEmpty())
			return this;
		requestData.putString("operationData.amount", amount);
		return this;
	}

	public String getCurrency() {
		return requestData.getString("operationData.currency", "");
	}
	public InData setCurrency(String currency) {
		if (currency == null || currency.isEmpty())
			return this;
		requestData.putString("operationData.currency", currency);
		return this;
	}

	public InData setAID(String AID) {
		if (AID == null || AID.isEmpty())
			return this;
		requestData.putString("multiHostData.AID", AID);
		return this;
	}

	public String getAID() {
		return requestData.getString("multiHostData.AID", "");
	}

	public String getRRN() {
		return requestData.getString("operationData.rrn", "");
	}

	public void setRRN(String RRN) {
		if (RRN == null || RRN.isEmpty())
			return;
		requestData.putString("operationData.rrn", RRN);
	}

	public String getFiscal() {
		return requestData.getString("operationData.fiscal", "");
	}

	public String getReceipt() {
		return requestData.getString("operationData.receipt", "");
	}

	public void setReceipt(String receipt) {
		if (receipt == null || receipt.isEmpty())
			return;
		requestData.putString("operationData.receipt", receipt);
	}

	public String getMessage() {
		return requestData.getString("operationData.showMessage", "");
	}
	public InData setMessage(String showMsg) {
		if (showMsg == null || showMsg.isEmpty())
			return this;
		requestData.putString("operationData.showMessage", showMsg);
		return this;
	}

	public String getMerchant() {
		return requestData.getString("multiHostData.merchant", "");
	}

	public InData setMerchant(String merchant) {
		if (merchant == null || merchant.isEmpty())
			return this;
		requestData.putString("multiHostData.merchant", merchant);
		return this;
	}

	public String getTaxNumber() {
		return requestData.getString("multiHostData.taxNum", "");
	}

	public InData setTaxNumber(String taxNumber) {
		if (taxNumber == null || taxNumber.isEmpty())
			return this;
		requestData.putString("multiHostData.taxNum", taxNumber);
		return this;
	}

	public String getReadEntryMode() {
		return requestData.getString("multiHostData.readMode", "");
	}


	public InData setReadEntryMode(String currentMode) {
		if (currentMode == null || currentMode.isEmpty())
			return this;
		requestData.putString("multiHostData.readMode", currentMode);
		return this;
	}

	public String getBankName() {
		return requestData.getString("multiHostData.bankName", "");
	}


	public InData setBankName(String bankName) {
		if (bankName == null || bankName.isEmpty())
			return this;
		requestData.putString("multiHostData.bankName", bankName);
		return this;
	}

	public String getBankFee() {
		return requestData.getString("multiHostData.bankFee", "");
	}


	public InData setBankFee(String bankFee) {
		if (bankFee == null || bankFee.isEmpty())
			return this;
		requestData.putString("multiHostData.bankFee", bankFee);
		return this;
	}


	/**
	 * Inverted flag: true unless setDisablePrintSuccessSlip has run or a copied Bundle set the
	 * key.
	 */
	public boolean isPrintSuccessSlip() {
		return !requestData.getBoolean("operationData.DISABLE_PRINT_SUCCESS_SLIP", false);
	}

	/**
	 * One-way: no method here sets the flag back to false.
	 */
	public InData setDisablePrintSuccessSlip() {

		requestData.putBoolean("operationData.DISABLE_PRINT_SUCCESS_SLIP", true);
		return this;
	}

	public boolean isDisablePrint() {
		return requestData.getBoolean("operationData.DISABLE_PRINT", false);
	}

	public InData setDisablePrint() {
		requestData.putBoolean("operationData.DISABLE_PRINT", true);
		return this;
	}


	public String getWorkBanks() {
		return requestData.getString("multiHostData.listBanks", "");
	}

	/**
	 * задание банков для работы
	 *
	 * @param listHostBanks - обработка через запятую
	 */
	public void setWorkBanks(String listHostBanks) {
		if (listHostBanks == null || listHostBanks.isEmpty())
			return;
		requestData.putString("multiHostData.listBanks", listHostBanks);
	}

	/**
	 * Joins with commas, so [A, B, C] gives A,B,C. The comma test looks at the builder length, so
	 * leading empty names add no comma: ["", B, C] gives B,C. An all-empty list yields an empty
	 * string, which the String overload then ignores, leaving any earlier list in place.
	 */
	public void setWorkBanks(ArrayList<String> listHostBanks) {
		if (listHostBanks == null || listHostBanks.isEmpty())
			return;
		StringBuilder builder = new StringBuilder();
		for (String hostName : listHostBanks) {
			if (builder.length() != 0) {
				builder.append(',');
				builder.append(hostName);
			} else {
				builder.append(hostName);
			}
		}
		setWorkBanks(builder.toString());
	}

	/**
	 * No setter here writes this key; it is empty unless supplied by a copied Bundle.
	 */
	public String getApiVendor() {
		return requestData.getString("operationData.apiVendor", "");
	}

	public String getBIN() {
		return requestData.getString("multiHostData.BIN", "");
	}

	public InData setBIN(String binValue) {
		if (binValue == null || binValue.isEmpty())
			return this;
		requestData.putString("multiHostData.BIN", binValue);
		return this;
	}

	public boolean isMHReq() {
		return requestData.getBoolean("multiHostData.mhReq", false);
	}

	/**
	 * Stores false as well as true, so unlike the string setters it can clear the flag.
	 */
	public InData setMHReq(boolean mhReq) {
		requestData.putBoolean("multiHostData.mhReq", mhReq);
		return this;
	}

	public long getMhReqId() {
		return requestData.getLong("multiHostData.mhId", -1);
	}

	/**
	 * Stored without checks; getMhReqId returns -1 only while the key is absent.
	 */
	public void setMhReqId(long mhReqId) {
		requestData.putLong("multiHostData.mhId", mhReqId);
	}

	public String getTrack() {
		return requestData.getString("multiHostData.Track", "");
	}

	public InData setTrack(String track) {
		if (track == null || track.isEmpty())
			return this;
		requestData.putString("multiHostData.Track", track);
		return this;
	}

	public String getFallBack() {
		return requestData.getString("multiHostData.FallBack", "");
	}

	public InData setFallBack(String fallBack) {
		if (fallBack == null || fallBack.isEmpty())
			return this;
		requestData.putString("multiHostData.FallBack", fallBack);
		return this;
	}

	public String getCtls() {
		return requestData.getString("multiHostData.CTLS", "");
	}

	public InData setCtls(String ctls) {
		if (ctls == null || ctls.isEmpty())
			return this;
		requestData.putString("multiHostData.CTLS", ctls);
		return this;
	}

	/**
	 * Returns 0 when nothing was stored.
	 */
	public int getDisplayProperty() {
		return requestData.getInt("multiHostData.display", 0);
	}

	public InData setDisplayProperty(int display) {
		requestData.putInt("multiHostData.display", display);
		return this;
	}

	/**
	 * получение данных запроса
	 *
	 * @param requestDataBundle - бандл данных для запроса
	 * @return - бандл данных запроса
	 */
	public Bundle getPacket(Bundle requestDataBundle) {
		// Entries are merged into the given Bundle, overwriting its keys of the same name, and
		// that same instance is returned; the argument must not be null.
		requestDataBundle.putAll(requestData);
		return requestDataBundle;
	}

	public InData setDelayReboot() {
		CAPSLog.i(InData.class, "Reboot after send");
		// Only recorded here; getDelayReboot reads it back and defaults to false.
		requestData.putBoolean("commandInfo.rebootAfterSend", true);
		return this;
	}

	public boolean getDelayReboot() {
		return requestData.getBoolean("commandInfo.rebootAfterSend", false);
	}

	/**
	 * The mifare values have no setter in this class and arrive only through the copy
	 * constructors.
	 */
	public String getMifareBlock() {
		return requestData.getString("mifareData.Block", "");
	}

	public String getMifareKey() {
		return requestData.getString("mifareData.Key", "");
	}

	public String getMifareMessage() {
		return requestData.getString("mifareData.message", "");
	}

	public String getMifareReadTimeOut() {
		return requestData.getString("mifareData.timeout", "");
	}

	public String getMifareKeyAddress() {
		return requestData.getString("mifareData.KeyAddr", "");
	}

	public InData updateReceiptsContainer(ArrayList<Bundle> listReceipts) {
		if (listReceipts == null || listReceipts.isEmpty())
			return this;
		// A null or empty list leaves any earlier list in place.
		requestData.putSerializable("receiptInfo.allReceipts", listReceipts);
		return this;
	}

	public ArrayList<Bundle> getReceiptContainer() {
		// Unchecked cast; returns null when no list was stored.
		return (ArrayList<Bundle>) requestData.getSerializable("receiptInfo.allReceipts");
	}
}
