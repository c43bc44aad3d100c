package ru.valvaza.multihostimp;

import android.content.Context;
import android.os.Bundle;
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
import java.util.Properties;

import ru.valvaza.capskernel.CAPS;
import ru.valvaza.capskernel.command.InData;
import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.command.eCommand;
import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capskernel.multihost.CONSTANTS;
import ru.valvaza.capskernel.multihost.MultiHostSystemManager;
import ru.valvaza.capsservice.CAPSService;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.constants.ERRORS;
import ru.valvaza.capsutils.thread_manager.ThreadGroupEx;

public class MultiHostInterceptor
{
    private enum threadGroupWorkersName {CAPS_COMMAND, INTERCEPT_RESPONSE};

    private final MultiHostSystemManager multiHostSys; //!< Менеджер для работы с банками мультихоста.

    private final ThreadGroupEx thGroupMultihost;
    private final CAPSService mainService; //!< Ссылка на основной класс сервиса.

    private final static int WINDOW_NO_HIDE = 8;
    private final static int WINDOW_MULTIHOST = 16;

    private final MultiHostDispatcher mhDispatcher;

    /**
     * Once set by stopEvent, waitInit stops waiting at once.
     */
    private boolean forceExit; //!< Флаг форсированного завершения потока.

    /**
     * Set when the last host finishes a report command and consumed once by the SHOW_MESSAGE
     * response.
     */
    private OutData delayResponse; //!< При закрытии смены задерживаем сообщение об успешном закрытии пока не покажем кассиру заполненный чек.
    /**
     * Copy of the client request that holds the lock. Continuation steps and fallback responses
     * are built from it.
     */
    private InData blockOperation; //!< Информация об операции, которая запущена в данный момент и блокирует другие операции.

    public MultiHostInterceptor(Context context, MultiHostSystemManager multiHostSys, CAPSService mainService)
    {
        this.multiHostSys = multiHostSys;

        forceExit = false;

        delayResponse = null;
        blockOperation = null;

        this.thGroupMultihost = new ThreadGroupEx("MH_Commands");

        this.mainService = mainService;
        this.mhDispatcher = new MultiHostDispatcher(context).setWorkDir(new File(mainService.workDir())).setInterceptMessenger(mainService.getClientReceiver()).startServices();
    }

    /**
     * Остановить обработку событий.
     * @param reason Причина для записи в лог.
     */
    synchronized public void stopEvent(String reason)
    {
        CAPSLog.i(MultiHostInterceptor.class, "call stop thread:" + reason);
        forceExit = true;
    }

    public void start()
    {
        // startServices is already called by the constructor. This call starts the dispatcher
        // again.
        mhDispatcher.startServices();
    }

    public void close()
    {
        mhDispatcher.close();
    }

    /**
     * Проверка включен ли режим работы с мультихостом: режим включен, если настроено больше одного банка.
     * @return true - многохостовый режим работы, false - нет.
     */
    public boolean isMultiHostMode()
    {
        // A single configured bank counts as single-host mode, and requests go straight to CAPS.
        return mhDispatcher.getListWorkBanks().size() > 1;
    }

    /**
     * Занятость основного класса операций.
     * @return true - операция выполняется.
     */
    public boolean isBusy()
    {
        // Busy only while a multi-host operation holds the lock, from setIsRun until the final
        // sendResultCommand.
        return blockOperation != null;
    }

    /**
     * Перехват комманд. Уточняется на основании настроек в банке и режима работы (однохост/мульти)
     * @param inputCommand Комманда или ответ полученные от клиентского приложения.
     * @return true - перехватили команду, false - выполняем стандартную логику.
     */
    public boolean interceptRequest(InData inputCommand)
    {
        eCommand command = inputCommand.getCommandType();
        // Requests already marked as internal are never intercepted, so continuation steps sent to
        // CAPS run normally.
        if((command != eCommand.SALE && command != eCommand.CASH
                && command != eCommand.CREDIT && command != eCommand.BALANCE
                && command != eCommand.REVERSAL && command != eCommand.REFUND
                && command != eCommand.SHIFT_OPEN && command != eCommand.SHIFT_CLOSE
                && command != eCommand.END_TRANSACTION && command != eCommand.TRANSSLIPCOPY
                && command != eCommand.REPORTSLIPCOPY && command != eCommand.XREPORTSLIP
                && command != eCommand.AUTHORIZATION && command != eCommand.COMPLETION
                && command != eCommand.READ_CARD
                && command != eCommand.VIEWDB && command != eCommand.IS_CONFIGURED
                && command != eCommand.PRINT_BY_RECEIPT_NO && command != eCommand.SEARCH_BY_RECEIPT_NO) || inputCommand.isMHReq())
        { //Не перехватываем.
            return false;
        }

        runCommand(inputCommand); //Перехватили команду, значит работаем под чутким взглядом модуля MultiHost.
        return true; //Все ок.
    }

    /**
     * Отфильтруем ответы от CAPS.
     * @param caps Класс пришедшего ответа об окончании операции от capskernel.
     * @return true - перехватили ответ, false- выполняем стандартную логику.
     */
    public boolean interceptResponse(OutData caps)
    {
        long requestID = caps.getParentReq().getReqId();
        String command = String.valueOf(caps.getParentReq().getCommandType());
        boolean isMhReq = caps.getParentReq().isMHReq();
        int resultCode = caps.getErrCode();
        CAPSLog.i(MultiHostInterceptor.class, "id:" + requestID + ", command:" + command + ", isMh:" + isMhReq + ", result:" + resultCode);

        // Only responses to internal requests are taken. All others go through the standard
        // CAPSService handling.
        if(!caps.getParentReq().isMHReq()) //Это наш запрос или это обычная обработка CAPSService.
            return false; //Не наш.

        // Each response is handled on its own thread, named after the command for the log.
        thGroupMultihost.startNewThread(getResponseWorker(caps), threadGroupWorkersName.INTERCEPT_RESPONSE.name() + ":" + caps.getParentReq().getCommandType());
        return true;
    }

    /**
     * Обработка полученных ответов от кассового модуля.
     * @param caps Ответ от кассового модуля.
     * @return Обработчик перехваченных ответов из CAPS.
     */
    private Runnable getResponseWorker(OutData caps)
    {
        // Runs on its own thread, one per response. blockOperation must still hold the original
        // request for the branches that build continuations from it.
        return () ->
        {
            if(caps.getParentReq().getCommandType() == eCommand.READ_CARD)
            {
                // A card read that is the client's own command ends here, like a failed read.
                if(caps.getErrCode() == 0 && blockOperation.getCommandType() != eCommand.READ_CARD)
                {//Считывание БИН карты прошло ок.
                    // The continuation is copied from the original client request and filled with
                    // card data from the read. Clearing bit 8 lets the window close when the
                    // payment finishes. Example: property 30 & ~8 = 22.
                    InData activateRequest = new InData(blockOperation)
                            .setMHReq(true)
                            .setAmount(caps.getAmount())
                            .setCurrency(caps.getCurrency())
                            .setAID(caps.getAid())
                            .setBIN(caps.getParentReq().getBIN())
                            .setCtls(caps.getParentReq().getCtls())
                            .setTrack(caps.getParentReq().getTrack())
                            .setFallBack(caps.getParentReq().getFallBack())
                            .setBankFee(caps.getParentReq().getBankFee())
                            .setMerchant(caps.getMerchantName())
                            .setTaxNumber(caps.getTaxNumber())
                            .setReadEntryMode(caps.getCardEntryMode())
                            .setDisplayProperty(caps.getParentReq().getDisplayProperty() & ~WINDOW_NO_HIDE);

                    if(caps.getParentReq().getDelayReboot())
                        activateRequest.setDelayReboot(); //Задержать рестарт хоста в ожидании закрытия возможно существующего окна.

                    if(!caps.getParentReq().isPrintSuccessSlip())
                        activateRequest.setDisablePrintSuccessSlip();

                    runCommand(activateRequest); //Запускаем вторую команду по продолжению исходной.
                }
                else
                {
                    // The READ_CARD result is reported under the client's original command type.
                    caps.getParentReq().updateCommandType(blockOperation.getCommandType()); //Подставляем внутреннюю команду, которую подставили при формировании данных, что бы данные отправляемые родительскому пр-ю проходили в одном формате.
                    caps.getParentReq().setDisplayProperty(caps.getParentReq().getDisplayProperty());
                    sendResultCommand(caps, true); //Сообщаем клиентскому приложению результат чтения карты (для оплаты - что операция не прошла).
                }
            }
            else if(caps.getParentReq().getCommandType() == eCommand.SALE || caps.getParentReq().getCommandType() == eCommand.CASH
                    || caps.getParentReq().getCommandType() == eCommand.CREDIT || caps.getParentReq().getCommandType() == eCommand.BALANCE
                    || caps.getParentReq().getCommandType() == eCommand.REVERSAL || caps.getParentReq().getCommandType() == eCommand.REFUND
                    || caps.getParentReq().getCommandType() == eCommand.AUTHORIZATION || caps.getParentReq().getCommandType() == eCommand.COMPLETION)
            { //Если оплата была успешной или нет, это нужно запомнить, для дальнейшей процедуры завершения или закрытия смены (при однохостовом режиме не имеет значения).
                saveLastPaymentOperation(caps);
                sendResultCommand(caps, true);
            }
            else if(caps.getParentReq().getCommandType() == eCommand.END_TRANSACTION || caps.getParentReq().getCommandType() == eCommand.TRANSSLIPCOPY
                    || caps.getParentReq().getCommandType() == eCommand.BREAK)
                sendResultCommand(caps, caps.getParentReq().getCommandType() != eCommand.BREAK);
            else if(caps.getParentReq().getCommandType() == eCommand.SEARCH_BY_RECEIPT_NO || caps.getParentReq().getCommandType() == eCommand.PRINT_BY_RECEIPT_NO)
                sendResultCommand(caps, true);
            else if(caps.getParentReq().getCommandType() == eCommand.SHIFT_OPEN || caps.getParentReq().getCommandType() == eCommand.SHIFT_CLOSE
                    || caps.getParentReq().getCommandType() == eCommand.REPORTSLIPCOPY || caps.getParentReq().getCommandType() == eCommand.XREPORTSLIP
            || caps.getParentReq().getCommandType() == eCommand.IS_CONFIGURED)
            {
                // A host counts as done once it has a stored last operation. getNextMember returns
                // the first host that has none.
                saveResultMember(caps);

                // A member that saveResultMember could not find is skipped here as well, so the
                // round cannot stop on it.
                String nextMemberName = getNextMember();
                if(nextMemberName.isEmpty()) //По кругу прошли и не нашли следующего хоста, который не выполнил данную операцию.
                {
                    if(caps.getParentReq().getCommandType() == eCommand.SHIFT_CLOSE || caps.getParentReq().getCommandType() == eCommand.REPORTSLIPCOPY
                    || caps.getParentReq().getCommandType() == eCommand.XREPORTSLIP)
                    {//При закрытии смены нужно выполнить разные дополнительные действия.
                        saveDelayResponse(caps); //Задерживаем ответ, пока не получим данные для отображения МЕРЧАНТ и ПОКУПАТЕЛЬ.

                        final String message;
                        // verifyGroupResponse also rewrites the error code of caps, which is the
                        // same object just stored as the delayed response. The group result is
                        // therefore what the client finally receives after SHOW_MESSAGE.
                        int result = verifyGroupResponse(caps);
                        switch (result) //Проверяем успешность выполнения данной операции для групп хостов.
                        {
                            case 0: message = "1"; break; //При успешном выполнении показываем команду клиенту "правильно".
                            case 1: message = "101"; break; //При отсутствии данных на чеке хостов, выдаем команду клиенту "нет данных".
                            default: message = "7"; break; //При неудачном выполнении показываем команду клиенту "неправильно".
                        }

                        if(caps.getParentReq().getCommandType() == eCommand.SHIFT_CLOSE && result == 0)
                        { //При удачном закрытии смены, удаляем все последние чеки.
                            // Receipt files are removed only after a successful shift close, not
                            // after report copies.
                            deleteReceiptFiles();
                        }

                        CAPSLog.i(MultiHostInterceptor.class, "Call message:" + message);
                        // The message request reuses the original request id so the client can
                        // match the final answer.
                        runCommand(new InData(blockOperation.getReqId(), eCommand.SHOW_MESSAGE.name())
                                .setDisplayProperty(caps.getParentReq().getDisplayProperty())
                                .setMessage(message).setMHReq(true)); //Запускаем вторую команду для показа сообщения после выполнения закрытия смены (сменку успешно закрыли).
                    }
                    else
                        sendResultCommand(caps, true); //При выполнении других команд просто завершаем обработку.
                }
                else
                {
                    //Теперь нужно узнать у какого банка не сделали ЕОД, кого обработать дальше.
                    runCommand(new InData(blockOperation)
                            .setDisplayProperty(caps.getParentReq().getDisplayProperty())
                            .updateReceiptsContainer(caps.getReceiptsInfo()) //После каждой операции (попытке обработать группу хостов отправляем данные по сканированию MACRO с предыдущего запроса для "накладывания" другим хостам).
                            .setBankName(nextMemberName).setMHReq(true)); //Запускаем вторую команду по продолжению исходной.
                }
            }
            else if(caps.getParentReq().getCommandType() == eCommand.SHOW_MESSAGE)
                sendResultCommand(getDelayResponse(), true);
            else if(caps.getParentReq().getCommandType() == eCommand.VIEWDB)
            {
                // An error or an empty bank name from the first VIEWDB pass ends the operation.
                // Otherwise a second pass goes to the chosen bank.
                if(caps.getErrCode() != 0 || caps.getBank().isEmpty())
                {
                    caps.getParentReq().setDisplayProperty(caps.getParentReq().getDisplayProperty());
                    sendResultCommand(caps, true);
                }
                else
                {
                    runCommand(new InData(blockOperation).setMHReq(true)
                            .setDisplayProperty(caps.getParentReq().getDisplayProperty() & ~WINDOW_NO_HIDE)
                            .setBankName(caps.getBank())); //Запускаем вторую команду по продолжению исходной.
                }
            }
            else
            {
                CAPSLog.e(MultiHostInterceptor.class, "Not implement response:" + caps.getParentReq().getCommandType().name());
            }
        };
    }

    private void deleteReceiptFiles()
    {
        for(String bankName: mhDispatcher.getListWorkBanks())
        {
            // Each working bank's text and image receipt are removed. A failed delete is only
            // logged and does not stop the loop.
            File receiptFile = new File(mhDispatcher.getMember(bankName).getWorkDir(), "lastreceipt.u");
            if (receiptFile.exists())
            {
                if (!receiptFile.delete())
                {
                    CAPSLog.i(MultiHostInterceptor.class, "Error delete receipt file:" + receiptFile.getPath());
                }
            }
            receiptFile = new File(mhDispatcher.getMember(bankName).getWorkDir(), "lastreceipt.png");
            if (receiptFile.exists())
            {
                if (!receiptFile.delete())
                {
                    CAPSLog.i(MultiHostInterceptor.class, "Error delete image receipt file:" + receiptFile.getPath());
                }
            }
        }
    }

    /**
     * Обработчик перехваченных команд из CAPSService.
     * @param commandData Данные по выполняемой комманде пришедшие из CAPSService.
     * @return Обработчик перехваченных комманд.
     */
    private Runnable getCommandWorker(InData commandData)
    {
        return () ->
        {
            // Every branch that handles its command returns early. Control reaches the end of this
            // worker only after an exception or an unsupported command, and there the operation is
            // closed with -107.
            OutData caps = new OutData(commandData);
            try
            {
                long requestID = caps.getParentReq().getReqId();
                String command = String.valueOf(caps.getParentReq().getCommandType());
                boolean isMhReq = caps.getParentReq().isMHReq();
                CAPSLog.i(MultiHostInterceptor.class, "(" + requestID + "), command:" + command + ", isMhReq:" + isMhReq);

                // Waits once, for up to 5 seconds, then checks again, so a request that arrives
                // right after binding is not rejected at once.
                if(!mhDispatcher.isConfigured())
                    waitInit(); //Если запросы в мультихосте приходят сразу, при первом подключении к сервису, то сократим количество неудачных попыток.

                if(!mhDispatcher.isConfigured())
                { //Если при первом запуске не было настроено ни одного клиента для работы, то сообщаем об этом.
                    //Так же оповещаем клиента при не настроенной сопряженной паре одного клиента
                    caps.setErrCode(ERRORS.errCode_CAPSNotConfig); //Не настроен модуль обработки запросов для многохостовой работы.
                    sendResultCommand(caps, false);
                    return;
                }
                else if(!isMultiHostMode())
                { //Режим работы стандартный, сразу выполняем операцию (Однохост).
                    mainService.getCAPS().runCommand(caps.getParentReq());
                    return;
                }
                else
                { // Обрабатываем работу с мультихостом.
                    // Busy and pause checks apply only to requests coming from the client.
                    // Internal continuations carry the MH flag and belong to the operation that
                    // already holds the lock, so they pass straight through.
                    if(!caps.getParentReq().isMHReq() && mainService.getCAPS().isBlockOperations())
                    { //Поставлена пауза на обработку сообщений.
                        CAPSLog.e(CAPS.class, "(" + caps.getParentReq().getReqId() + "), block CAPS");
                        caps.setErrCode(ERRORS.errCode_BlockOperation);
                        sendResultCommand(caps, false);
                        return;
                    }
                    else if(!caps.getParentReq().isMHReq() && !setIsRun(caps.getParentReq(), true))
                    {
                        // Passing false keeps the lock, which belongs to the operation already
                        // running.
                        caps.setErrCode(ERRORS.errCode_IsRunning);
                        sendResultCommand(caps, false);
                        return;
                    }
                    else
                    { //Множественный хост-режим.
                        if(caps.getParentReq().getCommandType() == eCommand.SALE || caps.getParentReq().getCommandType() == eCommand.CASH
                                || caps.getParentReq().getCommandType() == eCommand.CREDIT || caps.getParentReq().getCommandType() == eCommand.BALANCE
                                || caps.getParentReq().getCommandType() == eCommand.REVERSAL || caps.getParentReq().getCommandType() == eCommand.REFUND
                                || caps.getParentReq().getCommandType() == eCommand.AUTHORIZATION || caps.getParentReq().getCommandType() == eCommand.COMPLETION)
                        {
                            // With no BIN the card is read first. The real command is kept as the
                            // target type, and the READ_CARD response comes back through
                            // interceptResponse because of the MH flag.
                            if(caps.getParentReq().getBIN().isEmpty())
                            { //Сначала считываем карту в кассовом модуле, на основании полученных данных, уточняем в какой банк отправить запрос обработки.
                                caps.getParentReq().setTargetCommandType(caps.getParentReq().getCommandType());
                                caps.getParentReq().updateCommandType(eCommand.READ_CARD); //Подменяем команду.

                                caps.getParentReq().setMHReq(true); //Устанавливаем наш флаг, что это реквест от multiHost'a (указывает, что это внутренний запрос для MultiHost).
                                // Bits 8 and 16 keep the progress window open between the read
                                // step and the payment step.
                                caps.getParentReq().setDisplayProperty(caps.getParentReq().getDisplayProperty() | WINDOW_NO_HIDE | WINDOW_MULTIHOST);
                                mainService.getCAPS().runCommand(caps.getParentReq());
                            }
                            else
                            {
                                Bundle extra = new Bundle();
                                extra.putStringArrayList(CONSTANTS.PROTOCOL_KEY_VARIABLE.LIST_BANKS, mhDispatcher.getListWorkBanks());
                                extra.putString(CONSTANTS.PROTOCOL_KEY_VARIABLE.BIN, caps.getParentReq().getBIN());
                                extra.putString(CONSTANTS.PROTOCOL_KEY_VARIABLE.CARD_ENTRY_MODE, caps.getParentReq().getReadEntryMode());
                                extra.putString(CONSTANTS.PROTOCOL_KEY_VARIABLE.AMOUNT, caps.getParentReq().getAmount());
                                extra.putString(CONSTANTS.PROTOCOL_KEY_VARIABLE.CURRENCY, caps.getParentReq().getCurrency());
                                extra.putString(CONSTANTS.PROTOCOL_KEY_VARIABLE.AID, caps.getParentReq().getAID());

                                //country
                                extra.putString(CONSTANTS.PROTOCOL_KEY_VARIABLE.COUNTRY, mainService.getCAPS().getCapsSetting().getCountry());

                                // Bank and fee are taken from the "bank" and "fee" entries
                                // returned by getBank for this card and amount.
                                HashMap<String, String> bankInfo = multiHostSys.getBank(extra);

                                caps.getParentReq().setBankName(bankInfo.get(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_NAME));
                                caps.getParentReq().setBankFee(bankInfo.get(CONSTANTS.PROTOCOL_KEY_VARIABLE.BANK_FEE));

                                // A zero code means the request was accepted and the answer will
                                // arrive later through interceptResponse. Any other code finishes
                                // the operation here.
                                caps.setErrCode(mhDispatcher.sendRequest(caps.getParentReq()));
                                if(caps.getErrCode() != 0)
                                    sendResultCommand(caps, true);
                            }
                            return;
                        }
                        else if(caps.getParentReq().getCommandType() == eCommand.SEARCH_BY_RECEIPT_NO || caps.getParentReq().getCommandType() == eCommand.PRINT_BY_RECEIPT_NO)
                        { //Дополняем команды по поиску или печати по номеру чека.
                            caps.getParentReq().setMHReq(true); //Устанавливаем наш флаг, что это реквест от multiHost'a (указывает, что это внутренний запрос для MultiHost).

                            caps.setErrCode(mhDispatcher.sendRequest(caps.getParentReq()));
                            if(caps.getErrCode() != 0)
                                sendResultCommand(caps, true);
                            return;
                        }
                        else if(caps.getParentReq().getCommandType() == eCommand.END_TRANSACTION || caps.getParentReq().getCommandType() == eCommand.TRANSSLIPCOPY)
                        {
                            caps.getParentReq().setMHReq(true); //Устанавливаем наш флаг, что это реквест от multiHost'a (указывает, что это внутренний запрос для MultiHost).
                            // The follow-up goes to the bank saved in lastoper.mh. If the file
                            // cannot be read, the bank name is empty.
                            caps.getParentReq().setBankName(getBankNameLastPaymentOperation());

                            caps.setErrCode(mhDispatcher.sendRequest(caps.getParentReq()));
                            if(caps.getErrCode() != 0)
                            {
                                // For END_TRANSACTION only, code -201 is reported to the client as
                                // success.
                                if(caps.getParentReq().getCommandType() == eCommand.END_TRANSACTION && caps.getErrCode() == ERRORS.errCode_BankNotSupport)
                                {
                                    CAPSLog.e(MultiHostInterceptor.class, "Modify error code: set Ok");
                                    caps.setErrCode(0);
                                }
                                sendResultCommand(caps, true);
                            }
                            return;
                        }
                        else if(caps.getParentReq().getCommandType() == eCommand.SHIFT_OPEN ||
                                caps.getParentReq().getCommandType() == eCommand.SHIFT_CLOSE ||
                                caps.getParentReq().getCommandType() == eCommand.REPORTSLIPCOPY ||
                                caps.getParentReq().getCommandType() == eCommand.XREPORTSLIP ||
                                caps.getParentReq().getCommandType() == eCommand.IS_CONFIGURED)
                        {
                            caps.getParentReq().setMHReq(true); //Устанавливаем наш флаг, что это реквест от multiHost'a (указывает, что это внутренний запрос для MultiHost).
                            // With no bank given, the first host without a result is taken, which
                            // starts the round over the hosts.
                            if(caps.getParentReq().getBankName().isEmpty()) //Отправляем команду в первый банк, который настроен.
                                caps.getParentReq().setBankName(getNextMember());

                            // Only the last host's request clears WINDOW_NO_HIDE so the window may
                            // close. Earlier hosts keep it open for the next step.
                            if(isLastMember(caps.getParentReq().getBankName()))
                                caps.getParentReq().setDisplayProperty((caps.getParentReq().getDisplayProperty() & ~WINDOW_NO_HIDE)
                                        | WINDOW_MULTIHOST); //Последний вызов, показываем окно процесса клиентскому приложению.
                            else
                                caps.getParentReq().setDisplayProperty(caps.getParentReq().getDisplayProperty() | WINDOW_NO_HIDE | WINDOW_MULTIHOST);

                            caps.setErrCode(mhDispatcher.sendRequest(caps.getParentReq()));
                            if(caps.getErrCode() != 0)
                                sendResultCommand(caps, true);
                            return;
                        }
                        else if(caps.getParentReq().getCommandType() == eCommand.SHOW_MESSAGE || caps.getParentReq().getCommandType() == eCommand.READ_CARD)
                        {
                            caps.getParentReq().setMHReq(true); //Устанавливаем наш флаг, что это реквест от multiHost'a (указывает, что это внутренний запрос для MultiHost).
                            // SHOW_MESSAGE and the client's READ_CARD run on the local CAPS, not
                            // through the dispatcher. The response of SHOW_MESSAGE releases the
                            // delayed report result, that of READ_CARD goes to the client.
                            caps.getParentReq().setDisplayProperty((caps.getParentReq().getDisplayProperty() & ~WINDOW_NO_HIDE)
                                    | WINDOW_MULTIHOST); //Это последний вызов, который покажет результат и закроет окно.

                            mainService.getCAPS().runCommand(caps.getParentReq());
                            return;
                        }
                        else if(caps.getParentReq().getCommandType() == eCommand.VIEWDB)
                        {
                            caps.getParentReq().setMHReq(true); //Устанавливаем наш флаг, что это реквест от multiHost'a (указывает, что это внутренний запрос для MultiHost).
                            if(caps.getParentReq().getBankName().isEmpty())
                            {
                                // First VIEWDB pass runs locally with the list of banks. The bank
                                // chosen there comes back in the response and drives the second
                                // pass.
                                caps.getParentReq().setDisplayProperty(caps.getParentReq().getDisplayProperty()
                                        | WINDOW_NO_HIDE | WINDOW_MULTIHOST); //Список хостов, которые нужно у каждого опрашивать.
                                caps.getParentReq().setWorkBanks(mhDispatcher.getListWorkBanks());

                                mainService.getCAPS().runCommand(caps.getParentReq());
                            }
                            else
                            { //Вызов для определенного хоста, который пришел с предыдущего запроса VIEWDB.
                                caps.getParentReq().setDisplayProperty((caps.getParentReq().getDisplayProperty() & ~WINDOW_NO_HIDE)
                                        | WINDOW_MULTIHOST); //Это последний вызов, который покажет результат и закроет окно.

                                caps.setErrCode(mhDispatcher.sendRequest(caps.getParentReq()));
                                if(caps.getErrCode() != 0)
                                    sendResultCommand(caps, true);
                            }
                            return;
                        }
                        else
                        {
                            CAPSLog.e(MultiHostInterceptor.class, "Not implement request:" + caps.getParentReq().getCommandType().name());
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                CAPSLog.e(MultiHostInterceptor.class, "Exception:" + ex.getMessage());
                ex.printStackTrace();
            }
            caps.setErrCode(ERRORS.errCode_FatalErrorCAPS); //У нас и так произошла ошибка, если мы попали сюда.
            sendResultCommand(caps, true);
        };
    }

    /**
     * Запустить команду в отдельном потоке.
     * @param commandData Данные с информацией о комманде полученные от клиента.
     */
    private void runCommand(InData commandData)
    {
        thGroupMultihost.startNewThread(getCommandWorker(commandData), threadGroupWorkersName.CAPS_COMMAND.name() + ":[" + commandData.getCommandType().name() + "]");
    }

    /**
     * Проверяем результаты выполнения операции разными банками мультихоста.
     * @param caps Класс с ответом от capskernel.
     * @return *0* - все успешно, *1* - ни у одного банка нет данных для чека, *-1* - хотя бы один банк вернул ошибку.
     */
    private int verifyGroupResponse(OutData caps)
    {
        try
        {
            // Counts hosts whose code means "no print data". Such hosts also pass isSuccess, so
            // they never set the group error code.
            int noPrintData = 0;
            // The group code starts at 0 and is overwritten by each failing host in turn, so the
            // last failing host's code is the one kept. Example: codes 0, -1008, -5 give error -5,
            // noPrintData 1 of 3, and a return of -1.
            caps.setErrCode(0); //Общий результат по умолчанию инициализируем как ОК.

            for(String bank: mhDispatcher.getListWorkBanks())
            {
                CAPSInfo client = mhDispatcher.getMember(bank);
                if(client == null)
                {
                    CAPSLog.e(MultiHostInterceptor.class, "Member not found:" + bank);
                    // A missing member or result stops the scan. noPrintData is then below the
                    // list size and the code is -107, so the method returns -1.
                    caps.setErrCode(ERRORS.errCode_FatalErrorCAPS);
                    break;
                }
                else if(client.getLastOperation() == null)
                {
                    CAPSLog.e(MultiHostInterceptor.class, "Last operation null:" + bank);
                    caps.setErrCode(ERRORS.errCode_FatalErrorCAPS);
                    break;
                }

                String command = client.getLastOperation().getCommand().name();
                int resultCommand = client.getLastOperation().getErrCode();
                CAPSLog.i(MultiHostInterceptor.class, "Member:" + bank + ", command:" + command + ", rc:" + resultCommand);

                if(isNoPrintData(caps.getParentReq().getCommandType(), client.getLastOperation().getErrCode()))
                    noPrintData++;

                if(isSuccess(caps.getParentReq().getCommandType(), client.getLastOperation().getErrCode()))
                    continue;

                caps.setErrCode(client.getLastOperation().getErrCode());
            }

            // Returns 1 only when every working bank reported a no-data code. Example: three banks
            // all at -1007 give 3 == 3, so 1. An empty bank list also gives 0 == 0 and returns 1.
            if(mhDispatcher.getListWorkBanks().size() == noPrintData)
                return 1; //Все пришли ошибкой на котором нет чека.

            return caps.getErrCode() == 0 ? 0 : -1;
        }
        catch (Exception ex)
        {
            CAPSLog.e(MultiHostInterceptor.class, "Exception:" + ex.getMessage());
        }
        return -1;
    }

    /**
     * Ожидает инициализацию сервиса и настройку диспетчера, но не дольше 5 секунд.
     */
    private void waitInit()
    {
        mainService.getCAPS().waitInit();
        long startTime = SystemClock.uptimeMillis();
        // Polls every 100 ms and stops at 5000 ms of uptime or once stopEvent has set forceExit.
        while(!mhDispatcher.isConfigured())
        {
            if(forceExit)
                break;

            if((SystemClock.uptimeMillis() - startTime) > 5000)
                break;

            Sleep.set(100);
        }
    }

    /**
     * Флаг зафиксировать исходный запрос с клиетского приложения.
     * @param caps Структура пришедших данных на команду от клиентского приложения.
     * @param isUpdate Поставить в запись или сбросить запись из ней.
     * @return true - успешная запись, false - не получилось, т.к. предыдущая команда ещё не сброшена из записи.
     */
    synchronized private boolean setIsRun(InData caps, boolean isUpdate)
    {
        // Synchronized so that two client requests cannot both take the lock. A clear (isUpdate
        // false) always succeeds.
        if(isUpdate && blockOperation != null)
        {
            long originalRequestID = caps.getReqId();
            long blockRequestID = blockOperation.getReqId();
            String command = String.valueOf(blockOperation.getCommandType());
            CAPSLog.e(MultiHostInterceptor.class, "(" + originalRequestID + "), multiHost module busy idBlocked:" + blockRequestID + ", commandBlock:" + command);

            return false; //Мы заняты другой работой.
        }
        // A null request clears the lock. Otherwise a copy is stored, so later changes to the
        // caller's request do not touch it.
        blockOperation = caps == null ? null : new InData(caps);
        return true;
    }

    /**
     * Закрыть окно клиента с восстановлением панелей согласно параметрам отображения.
     */
    private void closeWindow(int displayProperty)
    {
        CAPSLog.i(MultiHostInterceptor.class, "closeWindow");
        // Bit 2 restores the status bar and bit 4 the navigation bar. Example: property 6 restores
        // both.
        mainService.getCAPS().closeWindow(new CAPSDisplay.CAPSDisplay_Property().setRestoreStatusBar((displayProperty & 2) != 0).setRestoreNavigationBar((displayProperty & 4) != 0), true);
    }

    /**
     * Отправить результат в CAPSService.
     * @param outData Структура с ответом, которая будет отправлена в CAPSService.
     * @param result Закрывать или продолжить работу с текущим требованием о работе.
     */
    private void sendResultCommand(OutData outData, boolean result)
    {
        // The MH flag is cleared before handing over, so the result leaves as an ordinary request.
        outData.getParentReq().setMHReq(false);
        // result true ends the whole operation: command data is cleared and the lock is released.
        // result false leaves both as they are.
        if(result)
        { //Последний вызов из последовательности commands, дальше ждем новых команд (что выставится в true).
            mhDispatcher.clearCommandData();
            setIsRun(null, false); //Сбросим флаг, что в данный момент в классе исполняется запрос исходный от клиентского ПО (в рамках мульти или одного банка (параметя) это не важно).

            // The window is closed for error codes from -999 to -1 and for positive ones, or while
            // bit 8 still holds it open. Example: -107 closes it, -1007 alone does not.
            if((outData.getErrCode() != 0 && outData.getErrCode() > -1000) || (outData.getParentReq().getDisplayProperty() & WINDOW_NO_HIDE) != 0)
                //При работе с multihost для закрытия окна прогресса используется DisplayProperty.
                closeWindow(outData.getParentReq().getDisplayProperty());
        }
        mainService.sendCommandResult(outData);
    }

    /**
     * Сохранить имя последнего успешного вызова для дальнейшей завершающей linked-процедуры.
     * @param lastOperation DTO с информацией о последней операции (при использованни мультихоста).
     */
    private void saveLastPaymentOperation(OutData lastOperation)
    {
        // A host code "00" counts as success even when the error code is not 0.
        if(lastOperation.getErrCode() == 0 || "00".equals(lastOperation.getRcHost()))
        { //Когда завершилась обработка карты удачной операцией, которую мы прошли с каким-то хостом.
            // Any old file is deleted first. If deleting fails, the write below still replaces its
            // content.
            File lastoper = new File(mainService.workDir(), CONSTANTS.LastOperationFileName); //lastoper.mh. Файл хранит имя последней удачной транзакции из вызываемых в пользовательском приложении.
            if(lastoper.exists())
            {
                if(!lastoper.delete())
                {
                    CAPSLog.e(MultiHostInterceptor.class, "Error delete file:" + lastoper.getPath());
                }
            }

            try(OutputStream fileOutStream = new FileOutputStream(lastoper))
            {
                Properties property = new Properties ();
                property.put("OPERATION", lastOperation.getParentReq().getCommandType().name());
                property.put("BANK", lastOperation.getParentReq().getBankName()); //Имя банка, в который была отправлена эта операция.
                property.store(fileOutStream, "MULTIHOST");
                CAPSLog.i(MultiHostInterceptor.class, "Success saved");
            }
            catch (IOException ex)
            {
                CAPSLog.e(MultiHostInterceptor.class, "Error:" + ex.getMessage());
            }
        }
    }

    /**
     * Вытащить имя банка последней удачной операции по проведению платежей, которая была в клиентском приложении.
     * @return Имя банка последней успешной операции или пустая строка, если ничего не нашли. При ошибке чтения подробности будут в логе.
     */
    private String getBankNameLastPaymentOperation()
    {
        File lastoper = new File(mainService.workDir(), CONSTANTS.LastOperationFileName); //lastoper.mh. Файл хранит имя последней удачной транзакции из вызываемых в пользовательском приложении.
        try(InputStream inputStream = new FileInputStream(lastoper);
            InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8))
        {
            Properties property = new Properties ();
            property.load(streamReader);

            String lastOperation = property.getProperty("OPERATION");
            String lastBank = property.getProperty("BANK");
            CAPSLog.i(MultiHostInterceptor.class, "operation:" + lastOperation + ", bank:" + lastBank);

            // Returns an empty string when the key is absent, the same as when the file cannot be
            // read.
            return property.getProperty("BANK", "");
        }
        catch (IOException ex)
        {
            CAPSLog.e(MultiHostInterceptor.class, "Exception:" + ex.getMessage());
        }
        return "";
    }

    /**
     * Сохранить или обновить результат выполнения операции из ответа capskernel.
     * @param caps Полученного ответ от capskernel на операцию от конкретного модуля, который совпал с именем отправленной операции.
     */
    private void saveResultMember(OutData caps)
    {
        CAPSInfo client = mhDispatcher.getMember(caps.getParentReq().getBankName());
        if(client == null)
        {
            CAPSLog.e(MultiHostInterceptor.class, "Member not found:" + caps.getParentReq().getBankName());
            return;
        }
        client.setLastOperation(caps);
    }

    /**
     * Получить имя следующего хоста у которого ещё не выполнена данная команда.
     * @return Имя следующего хоста по порядку. Если пусто, то все хосты по кругу проработали данную команду, нужно завершать процедуру.
     */
    private String getNextMember()
    {
        for(String bank: mhDispatcher.getListWorkBanks())
        {
            CAPSInfo client = mhDispatcher.getMember(bank);
            if(client == null)
                continue;

            if(client.getLastOperation() == null) //Результат последней операции не найден, значит данный банк еще не пообрабатывался.
                return bank;
        }
        return "";
    }

    /**
     * Проверяем является ли data последним в списке обработки хостов.
     * @param member Имя модуля мультихоста.
     * @return true - последний в списке, false - нет.
     */
    private boolean isLastMember(String member)
    {
        // An empty name is never treated as last.
        if(member.isEmpty())
            return false; //Пусто это невозможно последний вызов.

        for(String bank: mhDispatcher.getListWorkBanks())
        {
            CAPSInfo client =  mhDispatcher.getMember(bank);
            if(client == null)
                continue;

            // The member is last when every other known host already has a result. Hosts missing
            // from the dispatcher are ignored.
            if(client.getLastOperation() == null && !member.equals(bank))
                return false; //Есть еще хосты, в которые не отосылали запрос.
        }
        return true;
    }

    /**
     * Сохранить результат выполнения команды закрытия смены, с целью вывода сообщения о том, что нужно проверить результат закрытия смены на чеке.
     * @param caps Информация о результате выполнения команды.
     */
    private void saveDelayResponse(OutData caps)
    {
        // A second stored response replaces the first. The replacement is only logged.
        if(delayResponse != null)
            CAPSLog.e(MultiHostInterceptor.class, "delay response already exist");

        delayResponse = caps;
    }

    /**
     * Получить сохраненную информацию о результате закрытия смены.
     * @return Сохраненная информация об окончании выполнения закрытия смены, если нет ничего, то подставим ошибку с терминала.
     */
    private OutData getDelayResponse()
    {
        OutData caps;
        // The stored response is handed out once and then cleared.
        if(delayResponse != null)
        {
            caps = delayResponse;
            delayResponse = null;
        }
        else
        {
            CAPSLog.e(MultiHostInterceptor.class, "delay response null");
            // With nothing stored, an error response is built from the running request, so
            // blockOperation must still be set here.
            caps = new OutData(blockOperation);
            caps.getParentReq().updateCommandType(blockOperation.getCommandType());
            caps.setErrCode(ERRORS.errCode_FatalErrorCAPS); //У нас и так произошла ошибка, если мы попали сюда.
        }
        return caps;
    }

    /**
     * Успешность выполнения Z-отчёта или Х-отчёта дополнительно проверяем по кодам отсутствия данных, т.к. отчёт мог и не формироваться.
     * @param command Команда, которую проверяем.
     * @param rcHost Код результата выполнения команды для хоста.
     * @return Проверка успешности результата выполнения команды.
     */
    private boolean isSuccess(eCommand command, int rcHost)
    {
        // For shift close and report copies, -1007, -1008 and -1009 count as success. For other
        // commands only 0 does.
        return rcHost == 0 || ((command == eCommand.SHIFT_CLOSE ||
                command == eCommand.REPORTSLIPCOPY || command == eCommand.XREPORTSLIP)
                && (rcHost == -1007 || rcHost == -1008 || rcHost == -1009));
    }

    /**
     * True only for the report commands with one of the three no-data codes. It is always a subset
     * of isSuccess.
     */
    private boolean isNoPrintData(eCommand command, int rcHost)
    {
        return ((command == eCommand.SHIFT_CLOSE ||
                command == eCommand.REPORTSLIPCOPY || command == eCommand.XREPORTSLIP)
                && (rcHost == -1007 || rcHost == -1008 || rcHost == -1009));
    }
}
