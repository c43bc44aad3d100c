/*
 * Drives a file-based handshake with a native payment module through a shared work directory.
 * createRequest claims the single request slot in responseData, writes the request as a properties
 * file (droid.in), creates the droid.run marker, and waits up to 15 seconds for the native side to
 * remove both files. The result arrives later through readNativeResult, which reads droid.out and
 * the receipt files into the pending OutData and frees the slot. At most one request is in flight:
 * isBusy and setIsRun both go by whether responseData is non-null. createForceFile separately
 * leaves a droid.force request for an END_TRANSACTION that could not be sent normally.
 */
package ru.valvaza.capskernel.native_caps;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import ru.valvaza.capskernel.CAPSSetting;
import ru.valvaza.capskernel.command.InData;
import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.command.eCommand;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.constants.ERRORS;
import ru.valvaza.capsutils.filesystem.FS;

public class NativeCommand
{

    /**
     * Property keys shared with the native module: some appear only in droid.in, some only in
     * droid.out, and several (AMNT, CUR, RRN, BANK, CTLS, TRACK, FB) in both.
     */
    private static final String AidParam                = "AID"                ;
    private static final String AmountParam             = "AMNT"               ;
    private static final String AuthCodeParam           = "AUTH"               ;
    private static final String BIN                     = "BIN"                ;
    private static final String Bank                    = "BANK"               ;
    private static final String CVMParam                = "CVM"                ;
    private static final String CardEntryModeParam      = "CEMOD"              ;
    private static final String CardTypeParam           = "CARDTYPE"           ;
    private static final String CtlsData                = "CTLS"               ;
    private static final String CurrencyParam           = "CUR"                ;
    private static final String DisplaySettings         = "DSP"                ;
    private static final String FallBack                = "FB"                 ;
    private static final String FiscalParam             = "RES"                ;
    private static final String ForceDataFile           = "droid.force"        ;
    private static final String InAmountParam           = "INAMNT"             ;
    /**
     * File names are resolved against workDir; controlRequest takes the disappearance of droid.in
     * and droid.run as proof that the native side accepted the request.
     */
    private static final String InDataFile              = "droid.in"           ;
    private static final String MPanParam               = "PAN"                ;
    private static final String Message                 = "MSG"                ;
    private static final String MifareBlock             = "MIF_BLOCK"          ;
    private static final String MifareKey               = "MIF_KEY"            ;
    private static final String MifareKeyAddress        = "MIF_KEYADDR"        ;
    private static final String MifareOutData           = "MIF_DATA"           ;
    private static final String MifareOutUID            = "MIF_UID"            ;
    private static final String MifareReadTimeOut       = "MIF_TOUT"           ;
    private static final String MifareShowMessage       = "MIF_MESS"           ;
    private static final String OperTypeCAPSParam       = "CAPS_OPTYPE"        ;
    private static final String OperTypeParam           = "OPTYPE"             ;
    private static final String OutDataFile             = "droid.out"          ;
    private static final String PrintModeParam          = "PRNMODE"            ;
    private static final String RBIN                    = "RB"                 ;
    private static final String RRNParam                = "RRN"                ;
    private static final String RcHostParam             = "RC"                 ;
    private static final String RcHostTextParam         = "RCTEXT"             ;
    private static final String RcPTRC                  = "RCPTRC"             ;
    private static final String RunFile                 = "droid.run"          ;
    private static final String ServDateTimeParam       = "SERVDT"             ;
    private static final String TargetOperTypeCAPSParam = "CAPS_TARGET_OPTYPE" ;
    private static final String TargetOperTypeParam     = "TARGET_OPTYPE"      ;
    private static final String TermIdParam             = "TID"                ;
    private static final String TrackData               = "TRACK"              ;
    private static final String inDisableAllPrint       = "DISABLE_PRINT"      ;
    private static final String inDisableSuccessPrint   = "DISABLE_OK_PRINT"   ;
    private static final String inReceiptParam          = "RECEIPT"            ;
    private static final String outEMVInfo              = "EMV"                ;
    private static final String outOperStatus           = "STATUS"             ;
    private static final String outReceiptNumParam      = "RECNUM"             ;
    private static final String outReceiptNumParamFull  = "RECNUMFULL"         ;
    private static final String outReportNum            = "REPNUM"             ;


    private final CAPSSetting    settings              ;
    private final File           workDir               ;
    /**
     * The result holder of the request in flight; non-null means busy. It is set by setIsRun,
     * cleared by unblockCommand, and handed back by readNativeResult.
     */
    private       OutData        responseData          ;
    /**
     * Set only from outside through updateAllowBreak; readNativeResult resets it to false once a
     * non-blocked result has been processed.
     */
    private       boolean        allowBreak   = false  ;


    public NativeCommand(CAPSSetting settings, File workDir)
    {
        this.settings    = settings  ;
        this.workDir     = workDir   ;
        this.allowBreak  = false     ;
    }


    /**
     * The field is read without the lock that setIsRun holds, so the answer can already be stale
     * when the caller acts on it.
     */
    public boolean isBusy()
    {
        return !(responseData == null);
    }


    public boolean isAllowBreak()
    {
       return allowBreak;
    }


    public void     updateAllowBreak(boolean v)
    {
        allowBreak = v;
    }


    /*
        Формирование файла входных данных для нативного модуля
    * */

    public boolean commandData_Write(File inFile, InData inData)
    {


        // A file left over from an earlier run is removed first. If it cannot be deleted, the
        // method fails rather than writing into it.
        if(inFile.exists())
        {
            CAPSLog.e(CAPSLog.class, "(" + inData.getReqId() + ")" + ", inDataFile:[" + inFile.getName() + "]" + " already exist");
            if(!inFile.delete())
            {
                CAPSLog.e(CAPSLog.class, "(" + inData.getReqId() + ")" + ", inDataFile error delete");
                return false;
            }
        }


        try(OutputStream fos = new FileOutputStream(inFile))
        {
            // Optional keys are written only when their value is non-empty, so the native side
            // sees an absent key rather than an empty one.
            Properties inProperties = new Properties();


            if(!inData.getAmount().isEmpty()      ) inProperties.put (AmountParam     , inData.getAmount           ());
            if(!inData.getCurrency().isEmpty()    ) inProperties.put (CurrencyParam   , inData.getCurrency         ());
            if(!inData.getRRN().isEmpty()         ) inProperties.put (RRNParam        , inData.getRRN              ());
            if(!inData.getFiscal().isEmpty()      ) inProperties.put (FiscalParam     , inData.getFiscal           ());
            if(!inData.getReceipt().isEmpty()     ) inProperties.put (inReceiptParam  , inData.getReceipt          ());
            if(!inData.getCtls().isEmpty()        ) inProperties.put (CtlsData        , inData.getCtls             ());
            if(!inData.getWorkBanks().isEmpty()   ) inProperties.put (Bank            , inData.getWorkBanks        ());
            if(!inData.getTrack().isEmpty()       ) inProperties.put (TrackData       , inData.getTrack            ());
            if(!inData.getFallBack().isEmpty()    ) inProperties.put (FallBack        , inData.getFallBack         ());
            if(!inData.getMessage().isEmpty()     ) inProperties.put (Message         , inData.getMessage          ());
            // Zero means "no display setting" and is left out; any other value is written as a
            // decimal number, e.g. 3 becomes "3".
            if(inData.getDisplayProperty()  !=  0 ) inProperties.put (DisplaySettings , String.format(Locale.getDefault(),"%d",inData.getDisplayProperty()));
            // eCommand.ERROR marks a missing target, so TARGET_OPTYPE is written only for a real
            // target command.
            if(!(inData.getTargetCommandType() == eCommand.ERROR)
                    ) inProperties.put (TargetOperTypeParam, inData.getTargetCommandType().getCodeEOperType());

            if(!inData.getCAPSTypeCommand().isEmpty()
                    ) inProperties.put(OperTypeCAPSParam, inData.getCAPSTypeCommand());

            if(!inData.getTargetCAPSTypeCommand().isEmpty()
                    ) inProperties.put(TargetOperTypeCAPSParam, inData.getTargetCAPSTypeCommand());

            // The flag is inverted: DISABLE_OK_PRINT=1 is written when the success slip should not
            // be printed.
            if(!inData.isPrintSuccessSlip()       ) inProperties.put (inDisableSuccessPrint, "1");
            if( inData.isDisablePrint()           ) inProperties.put (inDisableAllPrint, "1");

            if(!inData.getMifareBlock().isEmpty()          ) inProperties.put(MifareBlock      , inData.getMifareBlock()          );
            if(!inData.getMifareKeyAddress().isEmpty()     ) inProperties.put(MifareKeyAddress , inData.getMifareKeyAddress()     );
            if(!inData.getMifareKey().isEmpty()            ) inProperties.put(MifareKey        , inData.getMifareKey()            );
            if(!inData.getMifareMessage().isEmpty()        ) inProperties.put(MifareShowMessage, inData.getMifareMessage()        );
            if(!inData.getMifareReadTimeOut().isEmpty()    ) inProperties.put(MifareReadTimeOut, inData.getMifareReadTimeOut()    );

                                                              // OPTYPE is the one key that is always present,
                                                              // taken from the command type's operation code.
                                                              inProperties.put(OperTypeParam      , inData.getCommandType().getCodeEOperType());

            // Properties.store writes ISO-8859-1 with unicode escapes, plus a timestamp comment
            // line because no comment is given.
            inProperties.store(fos, null);

        }
        catch(IOException err)
        {
            // Any write failure, including opening the stream, makes the caller treat the input as
            // unusable.
            CAPSLog.e(NativeCommand.class, "Error:" + err.getMessage());
            return false;
        }

        return true;
    }


    /**
     * Returns the id of the request in flight: the MH id when the parent request is an MH request,
     * otherwise its plain request id. Returns -1 when nothing is in flight or reading the ids
     * throws.
     */
    public long getRequestId()
    {
        try
        {
            if(responseData == null)
            {
                CAPSLog.i(NativeCommand.class, "Block command null");
                return -1;
            }

            if(responseData.getParentReq().isMHReq())
                return  responseData.getParentReq().getMhReqId();
            else
                 return  responseData.getParentReq().getReqId();
        }
        catch(Exception e)
        {
            CAPSLog.e(NativeCommand.class, "Error:" + e.getMessage());
        }

        return -1;
    }


    /**
     * Copies every droid.out key into outData and back into its parent request; keys missing from
     * the file arrive as null from getProperty. Sets error 0 on success and deletes the file only
     * after a successful parse.
     */
    public void readNativeDataFile(File outFile, OutData outData)
    {
        try (InputStream fis = new FileInputStream(outFile))
        {
            try(InputStreamReader inputStreamReader = new InputStreamReader(fis, StandardCharsets.UTF_8))
            {
                Properties outProperties = new Properties();
                outProperties.load(inputStreamReader);

                // For SHIFT_CLOSE the parent's amount comes from AMNT; for every other command it
                // comes from INAMNT.
                outData.getParentReq().setAmount((outData.getParentReq().getCommandType() == eCommand.SHIFT_CLOSE) ? outProperties.getProperty(AmountParam) : outProperties.getProperty(InAmountParam));

                outData.setAmount               (outProperties.getProperty(AmountParam) );
                outData.setCurrency             (outProperties.getProperty(CurrencyParam) );
                outData.setRRN                  (outProperties.getProperty(RRNParam) );
                outData.setRcPTRC               (outProperties.getProperty(RcPTRC) );
                outData.setRcHost               (outProperties.getProperty(RcHostParam) );
                outData.setRcHostText           (outProperties.getProperty(RcHostTextParam) );
                outData.setAuthCode             (outProperties.getProperty(AuthCodeParam) );
                outData.setServerDateTime       (outProperties.getProperty(ServDateTimeParam) );
                outData.setTerminalId           (outProperties.getProperty(TermIdParam) );
                outData.setAid                  (outProperties.getProperty(AidParam) );
                outData.setMaskedPan            (outProperties.getProperty(MPanParam) );
                outData.setReceiptNumber        (outProperties.getProperty(outReceiptNumParam) );
                outData.setReceiptNumberFull    (outProperties.getProperty(outReceiptNumParamFull) );
                outData.setCardEntryMode        (outProperties.getProperty(CardEntryModeParam) );
                outData.setCardHolderVerificationMethod(outProperties.getProperty(CVMParam) );
                outData.setEmvInfo              (outProperties.getProperty(outEMVInfo) );
                outData.setPrnMode              (outProperties.getProperty(PrintModeParam) );
                outData.setTransactionStatus    (outProperties.getProperty(outOperStatus) );
                outData.setReportNumber         (outProperties.getProperty(outReportNum) );
                outData.setCardType             (outProperties.getProperty(CardTypeParam) );
                outData.setMifareData           (outProperties.getProperty(MifareOutData) );
                outData.setMifareUID            (outProperties.getProperty(MifareOutUID) );
                // Only VIEWDB takes the bank name from the file. Other commands use the configured
                // bank name, as they do for merchant name and tax number.
                outData.setBank                 ((outData.getParentReq().getCommandType() == eCommand.VIEWDB) ? outProperties.getProperty(Bank):settings.getBankName());
                outData.setMerchantName         (settings.getMerchantName());
                outData.setTaxNumber            (settings.getTAXNumber());

                outData.setRB                   (outProperties.getProperty(RBIN));

                outData.getParentReq().setFallBack       (outProperties.getProperty(FallBack));
                outData.getParentReq().setCtls           (outProperties.getProperty(CtlsData));
                outData.getParentReq().setTrack          (outProperties.getProperty(TrackData));
                outData.getParentReq().setBIN            (outProperties.getProperty(BIN));


                // Success is declared here, before the delete below, so a failure to delete
                // droid.out is only logged.
                outData.setErrCode(0);

                // The file is left in place when loading throws, because this line is never
                // reached then.
                if(!outFile.delete())
                    CAPSLog.e(NativeCommand.class, "OutData file not delete");
            }
        }
        catch(IOException err)
        {
            CAPSLog.e(NativeCommand.class
                      , "Read file:[" + outFile.getPath() + "]" + ", exception:" + err.getMessage());

            // A missing or unreadable droid.out is an error for every command except
            // STANDALONE_CAPS, which gets error code 0.
            int err_code = ERRORS.errCode_OutputDataErr;

            if(outData.getParentReq().getCommandType() == eCommand.STANDALONE_CAPS)
                err_code = 0;

            outData.setErrCode(err_code);
        }
    }


    /**
     * Synchronized so that the check and the assignment are one step between callers. With
     * cmdMustBeFree=true it claims the slot only when it is empty. With false it overwrites
     * unconditionally, which is how unblockCommand clears the slot with null.
     */
    private synchronized boolean setIsRun(OutData outData, boolean cmdMustBeFree)
    {
        if (cmdMustBeFree && (responseData != null))
        {
            CAPSLog.e(NativeCommand.class, "(" + outData.getParentReq().getReqId() + ")" + ", caps busy"
            + " idBlocked:"         + responseData.getParentReq().getReqId()
            + ", commandBlock:"     + responseData.getParentReq().getCommandType()
            );

            return false;
        }
        else
        {
            responseData = outData;
        }

        return true;
    }


    /**
     * The native side receives GET_DB as GET_TOTALS. Only the copy in InData is changed, not the
     * parent request.
     */
    private void modifyInData(InData iData)
    {
        if(iData.getCommandType() == eCommand.GET_DB)
            iData.updateCommandType(eCommand.GET_TOTALS);
    }


    /**
     * Returns true once the native side has taken the request, and the slot then stays occupied
     * until readNativeResult. Each failure path sets an error code on outData and releases the
     * slot, except a busy slot, which belongs to another request.
     */
    public boolean createRequest(OutData outData)
    {
        CAPSLog.i(NativeCommand.class, "(" + outData.getParentReq().getReqId() + ")" + ", command:" + outData.getParentReq().getCommandType() );

        // Claiming the slot comes first so that a second caller fails with errCode_IsRunning
        // before touching any files.
        if(!setIsRun(outData, true))
        {
            outData.setErrCode(ERRORS.errCode_IsRunning);
            return false;
        }

        // The request is copied into a new InData, so modifyInData cannot alter outData's parent
        // request.
        InData inData = new InData(outData.getParentReq());

        modifyInData(inData);

        // droid.in is written in full before droid.run is created, so the input is complete
        // whenever the run marker exists.
        if(!commandData_Write(new File(workDir, InDataFile), inData))
        {
            CAPSLog.e(NativeCommand.class, "(" + outData.getParentReq().getReqId() + ")" + ", error write inData");
            outData.setErrCode(ERRORS.errCode_InputDataErr);
            unblockCommand();
            return false;
        }

        try
        {
            // createNewFile returns false when droid.run already exists, which is treated like a
            // write error.
            if(new File(workDir, RunFile  ).createNewFile())
            {
                CAPSLog.i(NativeCommand.class, "(" + outData.getParentReq().getReqId() + ")" + " created");
                // Blocks the calling thread for up to 15 seconds.
                return controlRequest();
            }
            else
            {
                CAPSLog.e(NativeCommand.class, "(" + outData.getParentReq().getReqId() + ")" + " not created");
                outData.setErrCode(ERRORS.errCode_InputDataErr);
                unblockCommand();
                return false;
            }
        }
        catch(IOException e)
        {
            CAPSLog.e(NativeCommand.class, "(" + outData.getParentReq().getReqId() + ")" + ", error create run-file:" + e.getMessage());
            outData.setErrCode(ERRORS.errCode_InputDataErr);
            unblockCommand();
            return false;
        }
    }



    /**
     * Polls every 100 ms until both droid.in and droid.run are gone. On timeout it removes both
     * files so the native side cannot pick up a request reported as failed, sets
     * errCode_FatalErrorCAPS, and frees the slot.
     */
    private boolean controlRequest()
    {
        File  mRunFile = new File(workDir, RunFile  )    ;
        File  mInFile  = new File(workDir, InDataFile)   ;

        long  waitCAPSLoad = SystemClock.uptimeMillis();

        // Example: if the native side removes both files 3.2 s after the start, the check after
        // that point returns true, at about 3.2–3.3 s; if they are still there at 15000 ms, the
        // loop ends.
        while((SystemClock.uptimeMillis() - waitCAPSLoad) < 15000)
        {
            if(!mInFile.exists() && !mRunFile.exists())
                return true;

            Sleep.set(100);
        }

        // responseData is still the request claimed in createRequest, because nothing frees the
        // slot while this method waits.
        if(!mInFile.delete())
            CAPSLog.e(NativeCommand.class, "(" + responseData.getParentReq().getReqId() + ")" + ", error delete inFile");

        if(!mRunFile.delete())
            CAPSLog.e(NativeCommand.class, "(" + responseData.getParentReq().getReqId() + ")" + ", error delete runFile");

        CAPSLog.e(NativeCommand.class, "(" + responseData.getParentReq().getReqId() + ")" + ", CAPS Fatal error. Don't read requestData");

        responseData.setErrCode(ERRORS.errCode_FatalErrorCAPS);

        unblockCommand();

        return false;
    }


    /**
     * Frees the request slot.
     */
    private void unblockCommand()
    {
        setIsRun(null, false);
    }


    /**
     * capsCommandCode is the command the native side reports having finished, and err is its
     * result code. Returns null when isBlockResponse rejects the result. Otherwise it fills and
     * returns the pending OutData and frees the slot on every path.
     */
    public OutData readNativeResult(int capsCommandCode, int err)
    {
        File outFile = new File(workDir, OutDataFile);

        eCommand retCAPSCommand = OutData.getCommandType(String.valueOf(capsCommandCode));

        // A blocked result has no pending request to attach to, so its droid.out is discarded;
        // this keeps it from being read as a later request's output.
        if(isBlockResponse(responseData, retCAPSCommand, err))
        {
            CAPSLog.i(NativeCommand.class
                    , "Detect block response"
                    + ", return commandName:" + retCAPSCommand.name()
                    + "(" + capsCommandCode  + ")" + ", result:" + err);

            if(outFile.exists())
            {
                if(!outFile.delete())
                    CAPSLog.i(NativeCommand.class, "Error delete outFile(block response)");
            }

            return null;
        }
        else
        {
            // A local reference is kept because unblockCommand sets responseData to null before
            // the method returns.
            OutData pushResult = responseData;

            CAPSLog.i(NativeCommand.class
                    , "Block:"              + responseData.getParentReq().getCommandType()
                    + ", return commandName:" + retCAPSCommand.name()
                    + "("             + capsCommandCode         + ")" + ", result:" + err);

            responseData.setTransactionCommandType(retCAPSCommand.name());

            // Each processed result ends any break permission granted for the request.
            if(allowBreak)
                allowBreak = false;

            // The printer slip image is attached before the error check, so failed commands still
            // carry it.
            verifySlipFile(pushResult);

            /**
             * Команда неуспешная, файл данных выходной не формируется.
             * */
            if(err != 0)
            {
                pushResult.setErrCode(err);
                unblockCommand();
                return pushResult;
            }

            /**
             * Неизвестный код команды
             * */

            if(retCAPSCommand == eCommand.ERROR)
            {
                CAPSLog.e(NativeCommand.class, "Unknown capsCommandCode:" + capsCommandCode);
                // An unknown code is not rejected. It falls into the no-output branch below and
                // reports errCode_OutputDataErr.
                err = ERRORS.errCode_OutputDataErr;
            }

            /**
             * Команды не предусматривающие создание выходного файла
             * */
            if((retCAPSCommand == eCommand.ERROR             )
            || (retCAPSCommand == eCommand.SHOW_MESSAGE      )
            || (retCAPSCommand == eCommand.END_TRANSACTION   )
            || (retCAPSCommand == eCommand.SHIFT_OPEN        )
            || (retCAPSCommand == eCommand.TRANSSLIPCOPY     )
            || (retCAPSCommand == eCommand.REPORTSLIPCOPY    )
            || (((retCAPSCommand == eCommand.VIEWDB)
                 || (retCAPSCommand == eCommand.ADMINMENU_SHOW))
                 && responseData.getParentReq().getWorkBanks().isEmpty()
               )
            || (retCAPSCommand == eCommand.PRINT_BY_RECEIPT_NO   )
            || (retCAPSCommand == eCommand.GET_TOTALS            ))
            {
                // Commands that produce no droid.out end here. VIEWDB and ADMINMENU_SHOW belong
                // here only when the request named no work banks; with banks they go on to read
                // the file. Any droid.out still present is deleted so it cannot be mistaken for
                // the next request's output.
                pushResult.setErrCode(err);
                if(outFile.exists())
                {
                    if(!outFile.delete())
                        CAPSLog.e(NativeCommand.class, "Error delete file:" + outFile.getPath());
                }

                unblockCommand();
                return pushResult;
            }

            // readNativeDataFile overwrites the error code: 0 on success, or the output-data
            // error.
            readNativeDataFile(outFile, pushResult);

            // Card reads skip the receipt, so a receipt file left from an earlier operation is not
            // attached.
            if(retCAPSCommand != eCommand.READ_CARD)
                addReceiptData(pushResult);

            unblockCommand();
            return  pushResult;
        }
    }


    /**
     * Attaches the last slip, preferring lastreceipt.u over lastreceipt. When neither file exists,
     * pushResult is left unchanged.
     */
    public void addReceiptData(OutData pushResult)
    {
        File lastReceipt            = new File(workDir, "lastreceipt"   );//Последний созданный оригинал слипа.
        File lastReceiptU           = new File(workDir, "lastreceipt.u" );//Последний созданный оригинал слипа.

        File receipt;

        if(lastReceiptU.exists())
            receipt = lastReceiptU;
        else
        {
            if(lastReceipt.exists())
                receipt = lastReceipt;
            else
                return;
        }

        pushResult.setReceiptB64(receipt);
    }


    public synchronized void createForceFile(OutData AResultData)
    {
        try
        {
            // Alfa client setups never get a force file.
            if(settings.isAlfaClient())
                return;

            if(AResultData.getParentReq().getCommandType() != eCommand.END_TRANSACTION)
                return;

            final File   tmpFile        = new File(workDir, "tmp.force");
            final File   forceFile      = new File(workDir, "droid.force");

            // An existing tmp.force or droid.force means a force request is already pending or
            // half written, so a second one is not created.
            if(tmpFile.exists())
            {
                CAPSLog.e(NativeCommand.class, "tmp.force already exist");
                return;
            }

            if(forceFile.exists())
            {
                CAPSLog.e(NativeCommand.class, "force file already exist");
                return;
            }

            if(AResultData.getParentReq().getCommandType() ==  eCommand.END_TRANSACTION)
            {
                // Only an END_TRANSACTION that failed because the module was busy or not ready is
                // forced. Any other result, including success, returns without writing.
                if((AResultData.getErrCode() == ERRORS.errCode_IsRunning) || (AResultData.getErrCode() == ERRORS.errCode_CAPSNotReady))
                {}
                else
                {
                    return;
                }
            }
            else
            {
                return;
            }


            // The parent request is written as-is, without modifyInData. Because it goes to
            // tmp.force and is then renamed, droid.force never appears half written.
            if(!commandData_Write(tmpFile, AResultData.getParentReq()))
            {
                CAPSLog.e(NativeCommand.class, "Error write data"
                        + ", command:" + AResultData.getParentReq().getCommandType());

                return;
            }

            // When the rename fails, FS.renameCopy is tried as the fallback; a failure there is
            // only logged.
            if(tmpFile.renameTo(forceFile))
            {
                CAPSLog.i(NativeCommand.class, "Created forceFile"
                        + ", command:" + AResultData.getParentReq().getCommandType());
            }
            else
            {
                CAPSLog.e(NativeCommand.class, "Error rename to forceFile"
                        + ", command:" + AResultData.getParentReq().getCommandType());

                if(!FS.renameCopy(tmpFile, forceFile))
                    CAPSLog.e(NativeCommand.class, "Error renameCopy to forceFile"
                            + ", command:" + AResultData.getParentReq().getCommandType());
            }
        }
        catch (Exception e)
        {
            CAPSLog.e(NativeCommand.class, "Exception:" + e.getMessage());
        }
    }


    /**
     * Looks for a slip image at a fixed path outside workDir. If it exists, the image is made
     * readable and writable for all users and its path is stored on the result. A missing image is
     * logged and the result is left without a printer receipt.
     */
    private void verifySlipFile(OutData resultData)
    {
        final File tmpFile = new File("/cache/data/public/.p.png");

        if(!tmpFile.exists())
        {
            CAPSLog.e(NativeCommand.class, "Receipt file not found:" + tmpFile.getPath());
            return;
        }

        // The ownerOnly=false argument grants the permission to every user, not only the owner; a
        // failure is logged and the path is still attached.
        if(!tmpFile.setReadable(true, false ))
            CAPSLog.e(NativeCommand.class, "setReadable err:" + tmpFile.getPath());

        if(!tmpFile.setWritable(true, false ))
            CAPSLog.e(NativeCommand.class, "setWritable err:"+ tmpFile.getPath());

        resultData.setPrinterReceipt(tmpFile.getPath());
    }


    /**
     * Decides whether a reported result should be ignored. As the code stands, true comes only
     * from an empty slot; the AlfaClient, matching-command and END_TRANSACTION-error checks, and a
     * caught exception, all lead to false.
     */
    private boolean isBlockResponse( OutData pushResult, eCommand retCAPSCommand, int err)
    {
        boolean          block = false;

        try
        {
            // An empty slot means no request is waiting, so there is nothing to deliver the result
            // to.
            if(pushResult == null)
            {
                block = true;
                CAPSLog.i(NativeCommand.class, "parent null");
                return block;
            }

            if(settings.isAlfaClient())
                return false;

            // Example: a pending SALE answered with SALE returns false here, and readNativeResult
            // delivers it.
            if(pushResult.getParentReq().getCommandType() == retCAPSCommand)
                return false;

            if(retCAPSCommand == eCommand.END_TRANSACTION)
            {
                if(err != 0)
                {
                    CAPSLog.e(NativeCommand.class
                            , "Send error"
                            + ", retCAPSCommand:["          + eCommand.END_TRANSACTION + "]"
                            + ", parent command:["          + pushResult.getParentReq().getCommandType() + "]"
                    );
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            CAPSLog.e(NativeCommand.class, "Exception:" + e.getMessage());
        }

        // Reached when the commands differ and none of the checks above returned; block is still
        // false here.
        return block;
    }
}
