/*
 * Routes payment-terminal commands across several bank hosts. interceptRequest hands selected
 * client commands to runCommand, which passes each one either to the local CAPS module or to
 * MultiHostDispatcher, and interceptResponse takes the replies marked MH and picks the next step
 * on a worker thread. A client command takes blockOperation through setIsRun, and later steps
 * rebuild their requests from that copy until sendResultCommand with removeCommand releases it. A
 * payment without a BIN first runs a card read, a group command (shift and report operations)
 * walks every member bank in turn, and a VIEWDB without a bank first shows a selection. Bit 8 of
 * the display property keeps the terminal window open between these steps.
 */
package ru.valvaza.multihost;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import ru.valvaza.capskernel.CAPS;
import ru.valvaza.capskernel.CAPSCommand;
import ru.valvaza.capskernel.multihost.CONSTANTS;
import ru.valvaza.capsservice.CAPSService;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.constants.ERRORS;

public class MultiHostInterceptor {
  private final CAPSService mainService;
  private final MultiHostDispatcher mhDispatcher;
  /**
   * Holds the final reply of a grouped SHIFT_CLOSE, REPORTSLIPCOPY or XREPORTSLIP while the
   * summary message is shown; getDelayResponse hands it out once, when the SHOW_MESSAGE reply
   * arrives.
   */
  private CAPSCommand.OutData delayResponse = null;
  /**
   * Copy of the client request that holds the module; non-null means busy. Follow-up requests for
   * card data, the next member, the chosen bank or the message are built from it, so it must stay
   * set until the whole operation ends.
   */
  private CAPSCommand.InData blockOperation = null;

  public MultiHostInterceptor(Context context, CAPSService mainService) {
    this.mainService = mainService;
    // The dispatcher's services are already started here; start() calls startServices again.
    mhDispatcher = new MultiHostDispatcher(context)
      .setWorkDir(new File(mainService.workDir()))
      .setInterceptMessenger(mainService.getClientReceiver())
      .startServices();
  }

  public void start() {
    mhDispatcher.startServices();
  }

  public void close() {
    mhDispatcher.close();
  }

  public boolean isBusy() {
    return blockOperation != null;
  }

  /**
   * Returns true when the command is taken over and answered later through sendResultCommand, and
   * false to leave it to the caller. Requests already marked MH are never taken, so the
   * interceptor's own follow-up requests pass through to normal handling.
   */
  public boolean interceptRequest(CAPSCommand.InData inData) {
    if(inData.getOperType() == CAPSCommand.eOperType.BREAK
    || inData.getOperType() == CAPSCommand.eOperType.SALE
    || inData.getOperType() == CAPSCommand.eOperType.CASH
    || inData.getOperType() == CAPSCommand.eOperType.CREDIT
    || inData.getOperType() == CAPSCommand.eOperType.BALANCE
    || inData.getOperType() == CAPSCommand.eOperType.REVERSAL
    || inData.getOperType() == CAPSCommand.eOperType.REFUND
    || inData.getOperType() == CAPSCommand.eOperType.SHIFT_OPEN
    || inData.getOperType() == CAPSCommand.eOperType.SHIFT_CLOSE
    || inData.getOperType() == CAPSCommand.eOperType.END_TRANSACTION
    || inData.getOperType() == CAPSCommand.eOperType.TRANSSLIPCOPY
    || inData.getOperType() == CAPSCommand.eOperType.REPORTSLIPCOPY
    || inData.getOperType() == CAPSCommand.eOperType.XREPORTSLIP
    || inData.getOperType() == CAPSCommand.eOperType.AUTHORIZATION
    || inData.getOperType() == CAPSCommand.eOperType.COMPLETION
    || inData.getOperType() == CAPSCommand.eOperType.READ_CARD
    || inData.getOperType() == CAPSCommand.eOperType.VIEWDB
    || inData.getOperType() == CAPSCommand.eOperType.IS_CONFIGURED) {
      if (!inData.isMHReq()) {
        runCommand(inData);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false when the caller should handle the reply itself: any non-MH reply, and
   * AUTOREVERSAL, which is forwarded first. MH replies return true and are handled on a new
   * thread.
   */
  public boolean interceptResponse(CAPSCommand.OutData outData) {
    long reqId = outData.getParentReq().getReqId();
    String command = String.valueOf(outData.getParentReq().getOperType());
    boolean isMhReq = outData.getParentReq().isMHReq();
    int result = outData.getErrCode();
    CAPSLog.i(MultiHostInterceptor.class, "id:" + reqId + ", command:" + command + ", isMh:" + isMhReq + ", result:" + result);

    if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.AUTOREVERSAL) {
      // With removeCommand false, the block, the dispatcher's command data and the window are left
      // as they are.
      sendResultCommand(outData, false);
      return false;
    } else if(!outData.getParentReq().isMHReq()) {
      return false;
    }

    new Thread(() -> {
      if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.READ_CARD) {
        // A card read that is the client's own command ends here, like a failed read.
        if(outData.getErrCode() == 0 && blockOperation.getOperType() != CAPSCommand.eOperType.READ_CARD) {
          // The payment is rebuilt from the blocked request with the card data just read. It is
          // MH, so runCommand skips the busy check and the existing block stays. Provided the read
          // filled the BIN, runCommand then looks up a bank instead of reading the card again.
          CAPSCommand.InData newData = new CAPSCommand.InData(blockOperation)
            .setMHReq(true)
            .setBIN(outData.getParentReq().getBIN())
            .setCtls(outData.getParentReq().getCtls())
            .setTrack(outData.getParentReq().getTrack())
            .setFallBack(outData.getParentReq().getFallBack())
            .setBankFee(outData.getParentReq().getBankFee())
            .setMerchant(outData.getMerchantName())
            .setTaxNumber(outData.getTaxNumber())
            .setDisplayProperty(outData.getParentReq().getDisplayProperty() & ~8);
          runCommand(newData);
        } else {
          // отменяем ожидание чтения карты или отдаём клиенту его чтение карты
          outData.getParentReq().updateOperType(blockOperation.getOperType());
          // The reply takes the client's original operation type so the client gets an answer to
          // what it asked; clearing bit 8 lets the window close on release.
          outData.getParentReq().setDisplayProperty(outData.getParentReq().getDisplayProperty() & ~8);
          sendResultCommand(outData, true);
        }
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.SALE
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.CASH
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.CREDIT
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.BALANCE
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.REVERSAL
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.REFUND
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.AUTHORIZATION
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.COMPLETION) {
        // Only successful payments are recorded (see saveLastPaymentOperation), so a later
        // END_TRANSACTION or TRANSSLIPCOPY goes to the bank of the last success.
        saveLastPaymentOperation(outData);
        sendResultCommand(outData, true);
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.END_TRANSACTION
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.TRANSSLIPCOPY
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.BREAK) {
        // removeCommand is false only for BREAK, so its reply leaves the block, dispatcher data
        // and window untouched.
        sendResultCommand(outData, outData.getParentReq().getOperType() != CAPSCommand.eOperType.BREAK);
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.SHIFT_OPEN
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.SHIFT_CLOSE
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.REPORTSLIPCOPY
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.XREPORTSLIP
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.IS_CONFIGURED) {
        // Recording the reply as this member's last operation is what makes getNextMember move on
        // to a member that has no reply yet.
        saveResultMember(outData);

        // Example: with work banks A, B and C and replies recorded for A and B, this returns C;
        // after C's reply it returns empty and the group is done.
        String member = getNextMember();
        if(!member.isEmpty()) {
          // Each member gets a fresh copy of the client's request with only the bank name and
          // flags changed, keeping bits 8 and 0x10 set by runCommand's first pass.
          CAPSCommand.InData newData = new CAPSCommand.InData(blockOperation)
            .setDisplayProperty(outData.getParentReq().getDisplayProperty())
            .setBankName(member)
            .setMHReq(true);
          runCommand(newData);
        } else {
          // The last member's answer ends the group: bit 8, set for every member, is cleared so
          // the final reply (or the delayed one, the same object) closes the window.
          outData.getParentReq().setDisplayProperty(outData.getParentReq().getDisplayProperty() & ~8);
          if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.SHIFT_CLOSE
          || outData.getParentReq().getOperType() == CAPSCommand.eOperType.REPORTSLIPCOPY
          || outData.getParentReq().getOperType() == CAPSCommand.eOperType.XREPORTSLIP) {
            // The last reply is parked; the client gets it only after the SHOW_MESSAGE reply,
            // through getDelayResponse.
            saveDelayResponse(outData);
            // Although parked first, the same object is changed here, so the client receives the
            // error code that verifyGroupResponse writes into it.
            int ret = verifyGroupResponse(outData);
            // Result 0 picks "1", result 1 picks "101", and -1 keeps "7".
            String message = "7";
            if(ret == 0) message = "1";
            else if(ret == 1) message = "101";
            // вывод сообщения
            CAPSCommand.InData newData = new CAPSCommand.InData(blockOperation.getReqId(), CAPSCommand.eOperType.SHOW_MESSAGE.name())
              .setDisplayProperty(outData.getParentReq().getDisplayProperty())
              .setMessage(message)
              .setMHReq(true);
            // The message request reuses the blocked request's id and runs locally through
            // runCommand; its reply comes back as SHOW_MESSAGE below.
            runCommand(newData);
          } else sendResultCommand(outData, true);
        }
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.SHOW_MESSAGE) {
        // Ends the group by sending the parked reply and releasing the block; if nothing was
        // parked, getDelayResponse supplies a fatal-error reply.
        sendResultCommand(getDelayResponse(), true);
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.VIEWDB) {
        // A successful selection carries the chosen bank in getBank; an empty bank is treated like
        // an error.
        if(outData.getErrCode() == 0 && !outData.getBank().isEmpty()) {
          // повторная отправка в выбранный банк, убираем окно выбора
          CAPSCommand.InData newData = new CAPSCommand.InData(blockOperation)
            .setMHReq(true)
            .setDisplayProperty(outData.getParentReq().getDisplayProperty() & ~8)
            .setBankName(outData.getBank());
          // runCommand's VIEWDB branch now sees a bank name and sends the request through the
          // dispatcher.
          runCommand(newData);
        } else {
          // ошибка, убираем окно выбора
          outData.getParentReq().setDisplayProperty(outData.getParentReq().getDisplayProperty() & ~8);
          sendResultCommand(outData, true);
        }
      } else {
        // No reply is sent for other types, so the block stays held.
        CAPSLog.e(MultiHostInterceptor.class, "Not implement response:" + outData.getParentReq().getOperType().name());
      }
    }).start();
    return true;
  }

  /**
   * Each request runs on its own thread, so waiting for configuration doesn't hold up the caller.
   * The checks run in a set order: configuration, the single-bank shortcut, the CAPS block and
   * this module's own block, and only then a choice by operation type.
   */
  private void runCommand(CAPSCommand.InData inData) {
    new Thread(() -> {
      CAPSCommand.OutData outData = new CAPSCommand.OutData(inData);

      long reqId = outData.getParentReq().getReqId();
      String command = String.valueOf(outData.getParentReq().getOperType());
      boolean isMhReq = outData.getParentReq().isMHReq();
      CAPSLog.i(MultiHostInterceptor.class, "(" + reqId + "), command:" + command + ", isMhReq:" + isMhReq);
      // Waits only when the dispatcher is not configured yet; the second check catches a
      // configuration that did not arrive within waitInit's limit.
      if(!mhDispatcher.isConfigured()) waitInit();
      if(!mhDispatcher.isConfigured()) {
        outData.setErrCode(ERRORS.errCode_CAPSNotConfig); // конфигурация не прочиталась или ошибочная
        sendResultCommand(outData, false);
        return;
      }
      // For a client request this takes no block, and its reply, not marked MH, is left to the
      // caller by interceptResponse.
      if(mhDispatcher.getListWorkBanks().size() <= 1) {
        // список банков содержит 1 или 0 элементов, запускаем CAPS модуль и обрабатываем ответ напрямую
        mainService.getCAPS().runCommand(outData.getParentReq());
        return;
      } else if(!outData.getParentReq().isMHReq() && mainService.getCAPS().isBlockOperations()) {
        CAPSLog.e(CAPS.class, "(" + outData.getParentReq().getReqId() + "), block CAPS");
        outData.setErrCode(ERRORS.errCode_BlockOperation);
        sendResultCommand(outData, false);
        return;
      } else if(!outData.getParentReq().isMHReq() && outData.getParentReq().getOperType() != CAPSCommand.eOperType.BREAK
             && !setIsRun(outData.getParentReq(), true)) {
        outData.setErrCode(ERRORS.errCode_IsRunning);
        sendResultCommand(outData, false);
        return;
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.SALE
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.CASH
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.CREDIT
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.BALANCE
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.REVERSAL
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.REFUND
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.AUTHORIZATION
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.COMPLETION) {
        // проверяем BIN карты
        if(outData.getParentReq().getBIN().isEmpty()) {
          // задержать отправку запроса и сначала выполнить чтение карты
          outData.getParentReq().setTargetOperType(outData.getParentReq().getOperType());
          outData.getParentReq().updateOperType(CAPSCommand.eOperType.READ_CARD);
          outData.getParentReq().setMHReq(true);
          outData.getParentReq().setDisplayProperty(
            outData.getParentReq().getDisplayProperty() | 8 | 0x10);
          mainService.getCAPS().runCommand(outData.getParentReq());
          return;
        }
        // выбираем банк и его комиссию для транзакции
        HashMap<String, String> bankInfo = mainService.getCAPS().findBank(
          mhDispatcher.getListWorkBanks(), outData.getParentReq().getBIN());
        // When no bank matches the BIN, the bank name and fee become empty and the request is
        // still sent.
        outData.getParentReq().setBankName(bankInfo != null ? bankInfo.get(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_NAME) : "");
        outData.getParentReq().setBankFee(bankInfo != null ? bankInfo.get(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_FEE) : "");
        // отправку запроса в банк
        outData.setErrCode(mhDispatcher.sendRequest(outData.getParentReq()));
        // A non-zero code means the send failed, so the reply is produced here and the block
        // released; otherwise the bank's reply arrives later through interceptResponse.
        if(outData.getErrCode() != 0)
          sendResultCommand(outData, true);
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.END_TRANSACTION
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.TRANSSLIPCOPY) {
        outData.getParentReq().setMHReq(true);
        // The bank is the one from the last saved successful payment, or empty if no record exists
        // or the file can't be read.
        outData.getParentReq().setBankName(getBankNameLastPaymentOperation());
        outData.setErrCode(mhDispatcher.sendRequest(outData.getParentReq()));
        if(outData.getErrCode() != 0)
          sendResultCommand(outData, true);
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.SHIFT_OPEN
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.SHIFT_CLOSE
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.REPORTSLIPCOPY
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.XREPORTSLIP
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.IS_CONFIGURED) {
        outData.getParentReq().setMHReq(true);
        // A client request starts with the first member that lacks a reply; follow-ups from
        // interceptResponse already carry their bank name.
        if(outData.getParentReq().getBankName().isEmpty())
          outData.getParentReq().setBankName(getNextMember());
        outData.getParentReq().setDisplayProperty(
          outData.getParentReq().getDisplayProperty() | 8 | 0x10);
        outData.setErrCode(mhDispatcher.sendRequest(outData.getParentReq()));
        if(outData.getErrCode() != 0) {
          // this reply ends the group, so the window closes
          outData.getParentReq().setDisplayProperty(outData.getParentReq().getDisplayProperty() & ~8);
          sendResultCommand(outData, true);
        }
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.SHOW_MESSAGE
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.BREAK
             || outData.getParentReq().getOperType() == CAPSCommand.eOperType.READ_CARD) {
        // These run on the local CAPS. BREAK takes no block (it cancels the operation that holds
        // it) and its response leaves that block; the client's READ_CARD response ends its own.
        outData.getParentReq().setMHReq(true);
        outData.getParentReq().setDisplayProperty(
          (outData.getParentReq().getDisplayProperty() & ~8) | 0x10);
        mainService.getCAPS().runCommand(outData.getParentReq());
      } else if(outData.getParentReq().getOperType() == CAPSCommand.eOperType.VIEWDB) {
        outData.getParentReq().setMHReq(true);
        // Without a bank, the local CAPS shows the work-bank list for selection, and bit 8 keeps
        // the window open until the choice comes back.
        if(outData.getParentReq().getBankName().isEmpty()) {
          outData.getParentReq().setDisplayProperty(
            outData.getParentReq().getDisplayProperty() | 8 | 0x10);
          outData.getParentReq().setWorkBanks(mhDispatcher.getListWorkBanks());
          mainService.getCAPS().runCommand(outData.getParentReq());
        } else {
          // With a bank already chosen, bit 8 is cleared so the window closes when this request's
          // reply releases the block.
          outData.getParentReq().setDisplayProperty(
            (outData.getParentReq().getDisplayProperty() & ~8) | 0x10);
          outData.setErrCode(mhDispatcher.sendRequest(outData.getParentReq()));
          if(outData.getErrCode() != 0)
            sendResultCommand(outData, true);
        }
      } else {
        CAPSLog.e(MultiHostInterceptor.class, "Not implement request:" + outData.getParentReq().getOperType().name());
      }
    }).start();
  }

  /**
   * Returns 1 when every work bank's last reply has a no-print code, 0 when all succeeded, and -1
   * otherwise or on any exception; it also sets outData's error code to 0 or to the code of the
   * last failing member. Example for SHIFT_CLOSE with codes 0, -1008 and 5: the no-print count is
   * 1 of 3, the member with 5 fails, errCode becomes 5 and the result is -1. A member that is
   * missing or has no reply sets errCode_FatalErrorCAPS and stops the scan.
   */
  private int verifyGroupResponse(CAPSCommand.OutData outData) {
    try {
      outData.setErrCode(0); // для проверки членов группы

      Iterator<String> iterator = mhDispatcher.getListWorkBanks().iterator();
      int noPrintData = 0;
      while(iterator.hasNext()) {
        String member = iterator.next();
        CAPSInfo info = mhDispatcher.getMember(member);
        if(info == null) {
          CAPSLog.e(MultiHostInterceptor.class, "Member not found:" + member);
          outData.setErrCode(ERRORS.errCode_FatalErrorCAPS);
          break;
        } else if(info.getLastOperation() == null) {
          CAPSLog.e(MultiHostInterceptor.class, "Last operation null:" + member);
          outData.setErrCode(ERRORS.errCode_FatalErrorCAPS);
          break;
        } else {
          String name = info.getLastOperation().getCommand().name();
          int rc = info.getLastOperation().getErrCode();
          CAPSLog.i(MultiHostInterceptor.class, "Member:" + member + ", command:" + name + ", rc:" + rc);
        }
        if(isNoPrintData(outData.getParentReq().getOperType(), info.getLastOperation().getErrCode())) {
          noPrintData += 1;
        }
        if(!isSuccess(outData.getParentReq().getOperType(), info.getLastOperation().getErrCode())) {
          outData.setErrCode(info.getLastOperation().getErrCode());
        }
      }
      // The all-no-print case wins even though those codes also count as success; an empty bank
      // list also gives 1, since 0 equals 0.
      if(mhDispatcher.getListWorkBanks().size() == noPrintData) {
        return 1;
      }
      return outData.getErrCode() == 0 ? 0 : -1;
    } catch (Exception e) {
      CAPSLog.e(MultiHostInterceptor.class, "Exception:" + e.getMessage());
    }
    return -1;
  }

  /**
   * Blocks on the CAPS module's own initialisation first, then polls the dispatcher every 100 ms
   * for about 5 s; it returns either way and leaves the caller to check again.
   */
  private void waitInit() {
    mainService.getCAPS().waitInit();
    long startTime = SystemClock.uptimeMillis(); // ожидаем 5 сек.
    while(!mhDispatcher.isConfigured() && SystemClock.uptimeMillis() - startTime <= 5 * 1000) {
      Sleep.set(100);
    }
  }

  /**
   * Synchronized so two request threads can't both see the module free and take it. state true
   * fails while a block is held; any other call stores a copy of inData, or frees the module when
   * inData is null.
   */
  private synchronized boolean setIsRun(CAPSCommand.InData inData, boolean state) {
    if(state && blockOperation != null) {
      long id = inData.getReqId();
      long idBlock = blockOperation.getReqId();
      String name = String.valueOf(blockOperation.getOperType());
      CAPSLog.e(MultiHostInterceptor.class, "(" + id + "), multiHost module busy idBlocked:" + idBlock + ", commandBlock:" + name);
      // мультихост как-бы занят
      return false;
    } else {
      // помечаем модуль занятым (null - освобождаем)
      blockOperation = inData != null ? new CAPSCommand.InData(inData) : null;
      return true;
    }
  }

  private void sendResultCommand(CAPSCommand.OutData outData, boolean removeCommand) {
    // The MH flag is cleared before delivery, so the reply goes out unmarked.
    outData.getParentReq().setMHReq(false);
    mainService.sendCommandResult(outData);
    // Releasing clears the dispatcher's command data and the block. The window closes only when
    // bit 8 is clear, which is why the final reply of the group, card-read and selection paths
    // clears it.
    if(removeCommand) {
      mhDispatcher.clearCommandData();
      setIsRun(null, false);
      if((outData.getParentReq().getDisplayProperty() & 8) == 0) {
        CAPSLog.i(MultiHostInterceptor.class, "closeWindow");
        mainService.getCAPS().closeWindow();
      }
    }
  }

  private void saveLastPaymentOperation(CAPSCommand.OutData outData) {
    // The record is written when errCode is 0 or the host code is "00"; any other failure leaves
    // the previous record in place.
    if(outData.getErrCode() != 0 && !"00".equals(outData.getRcHost())) return;

    File f = new File(mainService.workDir(), CONSTANTS.LastOperationFileName);
    // A failed delete is only logged; FileOutputStream then truncates the file anyway.
    if(f.exists()) if(!f.delete()) CAPSLog.e(CAPSLog.class, "Error delete file:" + f.getPath());

    try (OutputStream stream = new FileOutputStream(f)) {
      Properties config = new Properties();
      config.put("OPERATION", outData.getParentReq().getOperType().name());
      config.put("BANK", outData.getParentReq().getBankName());
      config.store(stream, "MULTIHOST");
      CAPSLog.i(CAPSLog.class, "Success saved");
    } catch (IOException e) {
      CAPSLog.e(CAPS.class, "Error:" + e.getMessage());
    }
  }

  /**
   * Returns the BANK value, or an empty string when the file is missing, unreadable or has no BANK
   * key.
   */
  private String getBankNameLastPaymentOperation() {
    try (InputStream stream = new FileInputStream(new File(mainService.workDir(), CONSTANTS.LastOperationFileName));
         InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      Properties config = new Properties();
      config.load(reader);
      String operation = config.getProperty("OPERATION");
      String bank = config.getProperty("BANK");
      CAPSLog.i(CAPSLog.class, "operation:" + operation + ", bank:" + bank);
      return config.getProperty("BANK", "");
    } catch (IOException e) {
      CAPSLog.e(CAPS.class, "Exception:" + e.getMessage());
    }
    return "";
  }

  /**
   * Stores the reply under the member named by its bank; both getNextMember and
   * verifyGroupResponse read it back. An unknown bank is only logged.
   */
  private void saveResultMember(CAPSCommand.OutData outData) {
    CAPSInfo info = mhDispatcher.getMember(outData.getParentReq().getBankName());
    if(info == null) {
      CAPSLog.e(MultiHostInterceptor.class, "Member not found:" + outData.getParentReq().getBankName());
    } else {
      info.setLastOperation(outData);
    }
  }

  /**
   * Walks the work banks in list order and returns the first whose member has no recorded reply,
   * skipping banks without a member entry; an empty string means every member has replied.
   */
  private String getNextMember() {
    Iterator<String> iterator = mhDispatcher.getListWorkBanks().iterator();
    while (iterator.hasNext()) {
      String member = iterator.next();
      CAPSInfo info = mhDispatcher.getMember(member);
      if(info != null) {
        if(info.getLastOperation() == null) {
          return member;
        }
      }
    }
    return "";
  }

  /**
   * A second parked reply replaces the first, which is then lost; only a log line notes it.
   */
  private void saveDelayResponse(CAPSCommand.OutData outData) {
    if(delayResponse != null) // что то здесь не верно сделал, если не было нужного ответа
      CAPSLog.e(MultiHostInterceptor.class, "delay response already exist");
    delayResponse = outData;
  }

  /**
   * Hands out the parked reply once and clears it. Without one, a fatal-error reply is built from
   * the blocked request, so the client still gets an answer with the original operation type.
   */
  private CAPSCommand.OutData getDelayResponse() {
    CAPSCommand.OutData result;
    if(delayResponse != null) {
      result = delayResponse;
      delayResponse = null;
    } else {
      CAPSLog.e(MultiHostInterceptor.class, "delay response null");
      result = new CAPSCommand.OutData(blockOperation);
      result.getParentReq().updateOperType(blockOperation.getOperType());
      result.setErrCode(ERRORS.errCode_FatalErrorCAPS);
    }
    return result;
  }

  /**
   * && binds tighter than ||, so code 0 succeeds for any operation, while -1007, -1008 and -1009
   * count as success only for SHIFT_CLOSE, REPORTSLIPCOPY and XREPORTSLIP.
   */
  private boolean isSuccess(CAPSCommand.eOperType operType, int errCode) {
    return errCode == 0
    // Считаем успехом следующие коды для SHIFT_CLOSE, REPORTSLIPCOPY и XREPORTSLIP
    || (operType == CAPSCommand.eOperType.SHIFT_CLOSE
        || operType == CAPSCommand.eOperType.REPORTSLIPCOPY
        || operType == CAPSCommand.eOperType.XREPORTSLIP)
       && (errCode == -1007
        || errCode == -1008
        || errCode == -1009);
  }

  /**
   * Matches the same codes and operations as the second half of isSuccess; verifyGroupResponse
   * counts the members that match to decide when to return 1.
   */
  private boolean isNoPrintData(CAPSCommand.eOperType operType, int errCode) {
    return (operType == CAPSCommand.eOperType.SHIFT_CLOSE
         || operType == CAPSCommand.eOperType.REPORTSLIPCOPY
         || operType == CAPSCommand.eOperType.XREPORTSLIP)
           && (errCode == -1007
            || errCode == -1008
            || errCode == -1009);
  }
}
