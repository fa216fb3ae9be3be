/*
 * Turns each scan's resource into lines of an observing script that set up LO/IF hardware and
 * WIDAR correlator files. Script text is built in two parts: per-scan calls inserted through a
 * ScriptDirector, and sections such as LO/IF setups, Y1, Mark 5 and the scan header, returned as
 * buffers. The shared VCI builder holds the current WIDAR configuration and the accumulated VCI
 * messages, while a StateResource holds variable maps, flags and the names used last. updateWidar
 * has to run before appendScanResource for a scan, because the main LO/IF setup reads the WIDAR
 * configuration stored in the VCI builder.
 */
package edu.lorvero.sss.model.script;

import ca.nrc.widar.jaxb.vci.VciRequest;

import edu.lorvero.evla.widar.blbpStatus.BlbpQuality;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusFileBasedProvider;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusProvider;
import edu.lorvero.evla.widar.cbeStatus.provider.CbeStatusProvider;
import edu.lorvero.evla.widar.cbeStatus.provider.CbeStatusProviderFile;
import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.project.scan.HolographyScan;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.project.scan.SolarHardwareConfigurations;
import edu.lorvero.sss.model.project.scan.SolarScan;
import edu.lorvero.sss.model.project.scan.SubarrayLoop;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TelescopeBackend;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaElectronics;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.WidarBaseband;
import edu.lorvero.sss.model.schedblock.ObservationIteratorState;
import edu.lorvero.sss.model.schedblock.ScheduleIteratorException;
import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * The two status providers start as file-based ones and can be swapped through the setters; the
 * VCI builder is per instance and keeps its WIDAR configuration and messages between calls until
 * they are cleared.
 */
public class ResourceScripter {
    /**
     * The name written into the script for the 4-band tuning offset; the text form is emitted as
     * its value in insertLoIfSetups, while the decimal form is handed to the VCI builder, so the
     * two must stay equal.
     */
    private static final String BB_OFFSET_4_BAND_VAR_NAME  = "tuningOffsetMHz";
    private static final String BB_OFFSET_4_BAND_MHZ_TEXT  = "384.0";
    private static final BigDecimal BB_OFFSET_4_BAND_MHZ   = new BigDecimal(BB_OFFSET_4_BAND_MHZ_TEXT);

    /**
     * Appended to the LO/IF and VCI variable names of a holography pointing setup so they differ
     * from the main setup's names.
     */
    private static final String HOLO_PTG_VAR_NAME_SUFFIX = "HoloPtg";

    /**
     * Not static despite its constant-style name: it carries the WIDAR configuration set by
     * updateWidar and the VCI messages built so far.
     */
    private final EvlaVciBuilder    VCI_BUILDER            = new EvlaVciBuilder();

    /**
     * Placeholder for a baseband slot with no frequency or offset; createLoIfSetupRHS compares
     * against this exact text to decide whether the 4-band offset is subtracted.
     */
    private static final String ZERO                      = "0.0";

    /**
     * Read again by clearResults after refresh to count good BLBPs, and passed to every VCI
     * message build.
     */
    private BlbpStatusProvider blbpStatusProvider          = new BlbpStatusFileBasedProvider();

    private CbeStatusProvider cbeStatusProvider            = new CbeStatusProviderFile();

    /**
     * Adds the LO/IF and WIDAR setup calls for the current scan, reusing an LO/IF variable when an
     * identical setup was already defined, and adds a second pointing setup for holography scans.
     * Script lines are inserted only when something differs from what the script last set.
     */
    void appendScanResource(ScriptDirector builder, ObservationIteratorState iterState,
        StateScan scanState, StateResource resourceState)
    throws ScheduleIteratorException {

        String fileNamePref = builder.makeFileNamePref();
        int currSubarrayNumber = builder.getCurrSubarrayNumber();
        boolean prevScanHolo = scanState.isPrevScanHolo();
        int blbpsAvailable = resourceState.getBlbpsAvailable();
        List<SacrificedSubband> sacBands = resourceState.getSacrificedSubbands();
        String subArrayName = builder.getCurrSubarrayName();
        String projectCode = builder.getProjectCode();
        Long sbId = builder.getSbId();
        String scanNumberText = builder.getScanNumberText();
        // With a null override the WIDAR configuration comes from the iterator's current resource,
        // not from the one stored in the VCI builder; phase binning forces a new VCI message below
        // even when the scan reuses the prior resource.
        boolean phaseBinningPar = VCI_BUILDER.isPhaseBinningPar( fetchWidar(iterState,null) );
        if ( phaseBinningPar ) scanState.setUsesBinning(true);

        Scan currScan = iterState.getCurrentScan();

        boolean sameResource = currScan.getUseResourceOfPriorScan();

        // The Y1 flag is only ever set to true here, so once any scan has a single-antenna
        // subarray, insertY1 writes its section.
        boolean oneAntenna = isY1 ( currScan );
        if( oneAntenna ) resourceState.setY1(oneAntenna);

        // Runs for every scan, even one reusing the prior resource, so the setup is registered in
        // the LO/IF map and its t303 saved for a later holography pointing setup that reuses it.
        String loifVarName = createAndSaveLoIfSetup(builder,
                                                    iterState,
                                                    resourceState,
                                                    null,
                                                    null,
                                                    "",
                                                    false);

        // A scan that reuses the prior resource emits nothing here unless phase binning is on.
        if ( ! sameResource || phaseBinningPar ) {

            VciRequest newRequest = VCI_BUILDER.createAndSaveNewVciMessage( iterState, null, null,
                               currSubarrayNumber, prevScanHolo, blbpsAvailable, blbpStatusProvider,
                          sacBands, subArrayName, BB_OFFSET_4_BAND_MHZ, projectCode, sbId,
                                     scanNumberText, fileNamePref, oneAntenna, cbeStatusProvider);

            // Called before the test below because it also updates the set of LO/IF variables with
            // the sun mode on.
            String solarLine = getSolarConfigurationLine(scanState, iterState, loifVarName);

            String mostRecentLoIfVar = resourceState.getMostRecentLoIfVar();

            // Emits the LO/IF switch only when the previous scan was holography, the solar mode
            // changes, the variable differs from the last one emitted, or a new VCI message was
            // made.
            if (prevScanHolo || solarLine != null || ! loifVarName.equals(mostRecentLoIfVar) || newRequest != null) {

                // loifName is assigned first because both the solar line and the setLoIfSetup line
                // index loifs[loifName]; the solar mode is set before the setup is applied.
                String varAssign   = "loifName = '" + loifVarName + "'";
                String setLoifStr  = "subarray.setLoIfSetup( loifs[loifName] )";

                builder.insertFunctionCall( "setLoIfSetup", varAssign  );
                if (solarLine != null) builder.insertFunctionCall( "setSolar", solarLine );
                builder.insertFunctionCall( "setLoIfSetup", setLoifStr );

                boolean tenHz = currScan.isTenHertzSwitchedPower();
                boolean prevTenHz = resourceState.isTenHertzSwitchedPower();

                // The noise tube call is written only when the 10 Hz switched power setting
                // changes; for example a false previous value and a true current one give
                // "loifs[loifName].setNoiseTubeOn()".
                if ( prevTenHz != tenHz ) {
                    StringBuilder buildTen = new StringBuilder("loifs[loifName].");
                    String functName = "setNoiseTubeOff()";
                    if( tenHz ) functName = "setNoiseTubeOn()";
                    buildTen.append( functName );
                    builder.insertFunctionCall( functName, buildTen.toString() );
                    resourceState.setTenHertzSwitchedPower(tenHz);
                }

                // Recorded only when the switch is emitted, so the comparison above is always
                // against the setup the script last applied.
                resourceState.setMostRecentLoIfVar(loifVarName);
            }

            // Built with an empty suffix for the main setup; used only when a new VCI message was
            // created.
            String varName = builder.makeVciFileVarName( "" );

            if ( newRequest != null ) {

                String fileName = ScriptDirector.makeVciFileName( newRequest, currSubarrayNumber, "" );
                // Registers the variable-to-file mapping that getVciMessages and
                // getVciMessageCount later read.
                resourceState.addVciFileName( varName, fileName );

                String line = "vciFile = callSetWidarSetup( vciFile )";
                builder.insertFunctionCall( "callSetWidarSetup", line );

                resourceState.setMostRecentVciFileVar(varName);

            }
        }

        // A holography scan also needs a setup for its pointing resource, built from that
        // resource's own WIDAR configuration and band.
        if ( scanState.isCurrScanHolo() ) {

            HolographyScan scan = (HolographyScan)( iterState.getCurrentScan() );
            Resource ptgRsrc = scan.getPointingResource();
            EvlaWidarConfiguration ptgWidar = fetchWidar(iterState,ptgRsrc);
            // Takes the first receiver in the active receivers set of the pointing resource's
            // electronics.
            ReceiverBand ptgBand = ptgRsrc.getAntennaElectronics().getActiveReceivers().first();

            // usePrevT303 is true, so the pointing setup reuses the t303 saved by the main setup
            // rather than deriving one from the pointing band.
            String holoVar = createAndSaveLoIfSetup(builder,
                                                    iterState,
                                                    resourceState,
                                                    ptgWidar,
                                                    ptgBand,
                                                    HOLO_PTG_VAR_NAME_SUFFIX,
                                                    true);

            resourceState.setMostRecentHoloPtgLoIfVar(holoVar);

            VciRequest ptgVci = VCI_BUILDER.createAndSaveNewVciMessage( iterState,
                                                              ptgWidar,
                                                              ptgBand,
                                                              currSubarrayNumber,
                                                              prevScanHolo,
                                                              blbpsAvailable,
                                                              blbpStatusProvider,
                                                              sacBands,
                                                              subArrayName,
                                                              BB_OFFSET_4_BAND_MHZ,
                                                              projectCode,
                                                              sbId,
                                                              scanNumberText,
                                                              fileNamePref,
                                                              oneAntenna,
                                                              cbeStatusProvider);


            // A new pointing message is registered under the suffixed VCI variable; without one,
            // the stored pointing variable falls back to the main scan's VCI variable unless it
            // already equals the suffixed name.
            if ( ptgVci != null ) {
                String mostRecentHoloPtgVciFileVar = builder.makeVciFileVarName( HOLO_PTG_VAR_NAME_SUFFIX );
                resourceState.setMostRecentHoloPtgVciFileVar(mostRecentHoloPtgVciFileVar);
                String fileName = ScriptDirector.makeVciFileName( ptgVci, currSubarrayNumber, HOLO_PTG_VAR_NAME_SUFFIX );
                resourceState.addVciFileName( mostRecentHoloPtgVciFileVar, fileName );
            }
            else {
                String mostRecentHoloPtgVciFileVar = builder.makeVciFileVarName( HOLO_PTG_VAR_NAME_SUFFIX );
                String oldMostRecent = resourceState.getMostRecentHoloPtgVciFileVar();
                if ( mostRecentHoloPtgVciFileVar == null || ! mostRecentHoloPtgVciFileVar.equals(oldMostRecent) ) {
                    resourceState.setMostRecentHoloPtgVciFileVar(resourceState.getMostRecentVciFileVar());
                }
            }
        }
    }

    /**
     * Returns a setSolar line for the current LO/IF variable, or null when its sun mode stays as
     * it was. The set of active solar variables tracks which setups have the sun mode on: a solar
     * scan whose variable is not yet in the set gets the hardware designation and is added, and a
     * later non-solar scan using that variable gets NO_SUN and is removed.
     */
    private String getSolarConfigurationLine(StateScan scanState, ObservationIteratorState iteratorState, String loifVarName) {

        HashSet<String>loifList = scanState.getActiveSolarLOIFs();
        String solarLine = null;

        if ( scanState.isCurrScanSolar() ) {
            if ( ! loifList.contains(loifVarName) ) {
                SolarScan castScan = (SolarScan)(iteratorState.getCurrentScan());
                int hardwareConfig = castScan.getSolarHardwareCfg();
                SolarHardwareConfigurations hardwareSetting = SolarHardwareConfigurations.fromInt(hardwareConfig);
                solarLine = makeSolarLine(hardwareSetting.getNmsDesignation());
                loifList.add(loifVarName);
                scanState.setActiveSolarLOIFs(loifList);
            }
        }
        else if ( loifList != null && loifList.contains(loifVarName) ) {
            solarLine = makeSolarLine("LoIfSetup.NO_SUN");
            loifList.remove(loifVarName);
            scanState.setActiveSolarLOIFs(loifList);
        }

        return solarLine;
    }

    /**
     * True only when the scan or its container is a subarray and the container lists exactly one
     * antenna; a subarray scan with no container, or a null antenna set, gives false.
     */
    public boolean isY1( Scan currScan ) {
        boolean subArray   = currScan.isSubarray();
        ScanLoop container = currScan.getContainer();
        if ( ! subArray && container       != null ) subArray = container.isSubarray();
        boolean oneAntenna = false;
        if ( subArray ) {
            // The container is cast to SubarrayLoop whenever either the scan or the container
            // reports a subarray.
            SubarrayLoop sub = (SubarrayLoop)container;
            int antennaCount = 0;
            if ( sub != null ) {
                Set<String> ants = sub.getSubarrayAntennas();
                if ( ants != null ) antennaCount = ants.size();
                if ( antennaCount == 1 ) oneAntenna = true;
            }
        }
        return oneAntenna;
    }

    /**
     * Produces text such as "loifs[loifName].setSolar( LoIfSetup.NO_SUN )", which relies on
     * loifName having been assigned in the script first.
     */
    private String makeSolarLine(String arg) {

        StringBuilder builder = new StringBuilder();
        builder.append("loifs")
               .append("[")
               .append("loifName")
               .append("].")
               .append("setSolar")
               .append("( ")
               .append(arg)
               .append(" )");
        return builder.toString();
    }

    /**
     * Writes a script test that decides whether the scan's execution text runs with a requantizer
     * setup or as a repeated LO/IF. A full setup is chosen when the LO/IF object or VCI file
     * changed since the previous scan, or the setup's count is exactly 1.
     */
    void appendSkipRunTest(ScriptDirector builder, ObservationIteratorState iterState,
                           StateResource resourceState, String indent1, String executionText)
    {

        String indent2          = indent1 + "  ";
        String loIfCountVar     = "loifCounts[loifName]";
        String vciFileClauseStr = "( vciFile != vciFilePrev )";
        String loifComp         = "loifs[loifName] is not loifs[loifNamePrev]";

        // For 3-bit scans a count of 0 runs only setUp3bit, without the execution text; for other
        // scans a count of 0 falls to the repeated branch, which runs the execution text without
        // callRequantizers.
        if ( resourceState.isCurrScan3Bit()) {
            builder.addScriptLine( indent1, "if ( ", loIfCountVar, " == 0):");
            builder.addScriptLine( indent2, "setUp3bit(startTime, scanDur)");
            builder.addScriptLine( indent1, "elif (", "(", loifComp, ")", " or ", vciFileClauseStr, " or ",
                                                      "(", loIfCountVar, " == 1)", "):"                 );
        }
        else
            builder.addScriptLine( indent1, "if (", loIfCountVar, " and ",
                                            "(",
                                              "(", loifComp, ")", " or ", vciFileClauseStr, " or ",
                                              "(", loIfCountVar, " == 1)", ")",
                                            "):"                 );

        builder.addExecutionText( indent2, executionText );
        builder.addScriptLine( indent2, "callRequantizers(startTime)" );

        builder.addScriptLine( indent1, "else: #repeated LoIf"        );
        builder.addExecutionText( indent2, executionText                  );
        // These lines sit at the outer indent, so they run after either branch: the count is
        // bumped and the previous names and band saved for the next scan's comparison and for
        // callRequantizers.
        builder.addScriptLine( indent1, loIfCountVar, " += 1"             );
        builder.addScriptLine( indent1, "loifNamePrev = loifName"         );
        builder.addScriptLine( indent1, "vciFilePrev", " = ", "vciFile"   );
        builder.addScriptLine( indent1, "bandPrev = loifs[loifName].getFrontEnd()" );

    }

    /**
     * Order matters: state is cleared, then the provider is refreshed, so the recount of good
     * BLBPs stored in the fresh state reflects the refreshed status.
     */
    void clearResults(StateResource resourceState) {
        VCI_BUILDER.clearResults();
        resourceState.clear();
        blbpStatusProvider.refresh();
        updateAvailableBlbps(resourceState);
    }

    /**
     * Clears only the VCI builder's intermediate values, leaving the accumulated messages and
     * StateResource untouched.
     */
    void clearState() {
        VCI_BUILDER.clearIntermediateValues();
    }

    /**
     * Returns the script variable for an LO/IF setup, keyed by the constructor text joined to the
     * offset text, so scans with identical setups share one variable. A new key gets a fresh name
     * from the director with the given suffix; a repeated key returns the stored name.
     */
    private String createAndSaveLoIfSetup( ScriptDirector builder,
                                                 ObservationIteratorState s,
                                                   StateResource resourceState,
                                                   EvlaWidarConfiguration widarParam,
                                                   ReceiverBand bandParam,
                                                   String varNameSuffix,
                                                   boolean usePrevT303)
    throws ScheduleIteratorException
    {
        // A null widarParam selects the configuration stored in the VCI builder, so updateWidar
        // must have set it.
        EvlaWidarConfiguration localWidar = ( widarParam == null ? VCI_BUILDER.getWidar() : widarParam );
        String constructor = createLoIfSetupRHS( s, resourceState, localWidar, bandParam, usePrevT303 );
        String setOffset     = createLoIfOffset( s, localWidar );
        String key = constructor + ":" + setOffset;

        Map<String, String> loIfVars  = resourceState.getLoIfVars();
        String varName;

        if ( loIfVars.containsKey(key) ) varName = loIfVars.get(key);
        else {
            varName = builder.makeLoIfVarName( varNameSuffix );
            loIfVars.put(key, varName);
        }

        return varName;
    }


    /**
     * Builds the WIDAR offset call from each baseband's antenna tuning offset in MHz, placed into
     * four slots: A0/C0 and A1/C1 both fill slot 1, B0/D0 and B1/D1 slot 2, A2/C2 slot 3 and B2/D2
     * slot 4, so a later baseband in a shared slot overwrites an earlier one. For example a lone
     * A0/C0 offset of 12.500 MHz gives "setWidarOffsetFreq(12.5,0.0,0.0,0.0)" followed by the line
     * end.
     */
    private String createLoIfOffset(ObservationIteratorState s, EvlaWidarConfiguration localWidar)
    throws ScheduleIteratorException {
        String offL302_1 = ZERO;
        String offL302_2 = ZERO;
        String offL302_3 = ZERO;
        String offL302_4 = ZERO;
        for ( WidarBaseband baseband : localWidar.getWidarBasebands() ) {
            BigDecimal offMHz = baseband.getAntennaTuningOffset().toUnits( FrequencyUnits.MEGAHERTZ );
            // Rounding to 16 significant digits and then stripping zeros with plain output keeps
            // keys stable, e.g. 12.500 becomes "12.5" and 100 stays "100" instead of exponent
            // form.
            offMHz = MathUtil.setSignificantDigits( offMHz, 16 );
            String offsetFreq = offMHz.stripTrailingZeros().toPlainString();
            String sigName = baseband.getName();
            boolean oneAntenna = isY1 ( s.getCurrentScan() );
            // For a single-antenna subarray every slot stays at the placeholder and baseband names
            // go unchecked.
            if ( ! oneAntenna ) {
                switch (sigName) {
                    case "A0/C0": offL302_1 = offsetFreq; break;
                    case "A1/C1": offL302_1 = offsetFreq; break;
                    case "A2/C2": offL302_3 = offsetFreq; break;
                    case "B0/D0": offL302_2 = offsetFreq; break;
                    case "B1/D1": offL302_2 = offsetFreq; break;
                    case "B2/D2": offL302_4 = offsetFreq; break;
                    default:
                        throw new ScheduleIteratorException("unknown signal type: '" + sigName + "'.", s);
                }
            }
        }
        StringBuilder buff = new StringBuilder( "setWidarOffsetFreq" );
            buff.append('(').append( offL302_1 ).append(',');
           buff.append( offL302_2 ).append(',');
           buff.append( offL302_3 ).append(',');
           buff.append( offL302_4 ).append(')')
            .append( StringUtil.EOL );
        return buff.toString();
    }

    /**
     * Builds the LoIfSetup constructor text in the form
     * LoIfSetup(True,"band",ac1,ac2,bd1,bd2,t303) from each baseband's proxied center frequency in
     * MHz. It also stores the derived t303 and flags 4-band use in the resource state, so it has
     * side effects beyond its result.
     */
    private String createLoIfSetupRHS(
                                 ObservationIteratorState s,
                                 StateResource resourceState,
                                 EvlaWidarConfiguration widarParam,
                                 ReceiverBand bandParam,
                                 boolean usePreviousT303
                                )
    throws ScheduleIteratorException
    {
        // The receiver is taken from bandParam or else from the iterator state, so at least one is
        // required.
        if ( s == null && bandParam == null )
            throw new RuntimeException("PROGRAMMER ERROR: receiver band & iterator state params may not both be NULL.");

        String ac1 = "";
        String ac2 = "";
        String bd1 = "";
        String bd2 = "";

        for ( WidarBaseband baseband : widarParam.getWidarBasebands() ) {
            BigDecimal MHz = baseband.getProxiedRange().getCenterFrequency().toUnits( FrequencyUnits.MEGAHERTZ);
            MHz = MathUtil.setSignificantDigits( MHz, 16 );
            String centerFreq = MHz.stripTrailingZeros().toPlainString();

            String sigName = baseband.getName();
            switch (sigName) {
                // A0/C0 and B0/D0 reset the second slot of their pair to the placeholder, so a
                // second-slot value survives only if its baseband comes later in the iteration.
                case "A0/C0": ac1 = centerFreq; ac2 = ZERO; break;
                case "A1/C1": ac1 = centerFreq;break;
                case "A2/C2": ac2 = centerFreq;break;
                case "B0/D0": bd1 = centerFreq; bd2 = ZERO; break;
                case "B1/D1": bd1 = centerFreq;break;
                case "B2/D2": bd2 = centerFreq;break;
                default:
                    throw new ScheduleIteratorException("unknown signal type: '" + sigName + "'.", s);
            }
        }

        ReceiverBand currReceiver = bandParam;
        if ( currReceiver == null && s != null ) currReceiver = s.getCurrentReceiverBand();

        // t303 is taken from the antenna electronics for K, Ka and Q, is 2 for Ku and 0 for other
        // bands; it is saved for later reuse only when derived here with a known receiver.
        int t303 = 0;

        if ( usePreviousT303 ) t303  = resourceState.getPrevT303();
        else if ( currReceiver != null ) {
            if ( currReceiver.equals(ReceiverBand.EVLA_K ) ||
                 currReceiver.equals(ReceiverBand.EVLA_Ka) ||
                 currReceiver.equals(ReceiverBand.EVLA_Q )    )
                t303  = ((EvlaAntennaElectronics)(widarParam.getSignalSource())).getT303ParameterForLoIfSetup();

            else if ( currReceiver.equals( ReceiverBand.EVLA_Ku ) )
                t303 = 2;

            resourceState.setPrevT303(t303);
        }

        StringBuilder buff = new StringBuilder( "LoIfSetup(True," );

        // The band name argument is left out entirely when no receiver is known.
        if ( currReceiver != null )
            buff.append("\"").append(currReceiver.getFrequencyName()).append("\",");

        // For 4-band each non-placeholder frequency is written as an expression subtracting the
        // offset variable, e.g. "3000" becomes "3000-tuningOffsetMHz,", and the flag makes
        // insertLoIfSetups define that variable.
        if ( ! ReceiverBand.EVLA_4.equals(currReceiver) ) {
            buff.append(ac1).append(",");
            buff.append(ac2).append(",");
            buff.append(bd1).append(",");
            buff.append(bd2).append(",");
        }
        else {
            resourceState.setFound4BandResource(true);
            buff.append(ac1).append( ac1.equals(ZERO) ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + "," );
            buff.append(ac2).append( ac2.equals(ZERO) ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + "," );
            buff.append(bd1).append( bd1.equals(ZERO) ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + "," );
            buff.append(bd2).append( bd2.equals(ZERO) ? "," : "-" + BB_OFFSET_4_BAND_VAR_NAME + "," );
        }

        buff.append(t303).append(')')
            .append( StringUtil.EOL         );

        return buff.toString();
    }

    void fetchVciMsgFromScriptAndRename( ObservationIteratorState s,
                                         String vciFileName )
    throws ScheduleIteratorException {
        VCI_BUILDER.fetchVciMsgsFromScriptAndRenameThem(s, vciFileName);
    }

    /**
     * Picks the override resource, else the iterator's current resource, and returns its first
     * backend as a WIDAR configuration; returns null when neither resource exists. A missing first
     * backend or one not named WIDAR raises ScheduleIteratorException.
     */
    private EvlaWidarConfiguration fetchWidar(
                                                 ObservationIteratorState s,
                                                 Resource rsrcOverride
                                                )

    throws ScheduleIteratorException
    {

        TelescopeBackend backend = null;
        Resource currResource = rsrcOverride;
        if ( currResource == null && s != null ) currResource = s.getCurrentResource();
        if ( currResource != null ) {
            List<TelescopeBackend> backends = currResource.getBackends();
            if( backends == null || backends.isEmpty() || backends.get(0) == null )
                throw new ScheduleIteratorException("There are is no backend assigned to resource '" +
                                currResource.getName() + "'." , s);
            backend = backends.get(0);
            if ( ! backend.getName().equals( CorrelatorName.WIDAR) )
                throw new ScheduleIteratorException("The '" + backend.getName() +
                                          "' is not supported -- only WIDAR is." , s);
        }
        return (EvlaWidarConfiguration)backend;

    }

    /**
     * Returns a single comment line naming the BLBP provider's data source.
     */
    StringBuilder getBlbpInfo(ScriptDirector builder) {
        StringBuilder buff = new StringBuilder();
        builder.addScriptLine(buff, "#   WIDAR BlBP Status Provider:   ",     blbpStatusProvider.getDataSource()             );
        return buff;
    }

    /**
     * The file name map is keyed by the VCI variable names registered during appendScanResource.
     */
    public SortedMap<String, StringBuilder> getVciMessages(StateResource resourceState) {
        SortedMap<String, String> vciFileNames = resourceState.getVciFileNames();
        return VCI_BUILDER.getVciMessages(vciFileNames);
    }

    /**
     * Returns the LO/IF section: the optional 4-band offset variable, the loifs and loifCounts
     * dictionaries filled by the resource state, the previous-value trackers and the
     * callRequantizers helper.
     */
    StringBuilder insertLoIfSetups(ScriptDirector builder, StateResource resourceState) {
        StringBuilder buff = new StringBuilder();

        builder.addScriptLine(buff);
        builder.addScriptLine(buff);
        builder.addScriptLine(buff, "#############################");
        builder.addScriptLine(buff, "# LO/IF SETUPS");
        builder.addScriptLine(buff, "#############################");

        if ( resourceState.isFound4BandResource() ) {
            builder.addScriptLine(buff);
            builder.addScriptLine(buff, BB_OFFSET_4_BAND_VAR_NAME,                 "=", BB_OFFSET_4_BAND_MHZ_TEXT );
        }

        builder.addScriptLine(buff, "loifs={}");
        builder.addScriptLine(buff, "loifCounts={}");
        resourceState.toScript(builder, buff);

        builder.addScriptLine(buff, "loifNamePrev = ''"  );
        builder.addScriptLine(buff, "loifName = ''"      );
        builder.addScriptLine(buff, "bandPrev = ''"      );
        builder.addScriptLine(buff                       );

        builder.addScriptLine(buff, "def callRequantizers( startTime ):"                                 );
        builder.addScriptLine(buff, "  ", "\"\"\"Call setUpRequantizers with the proper setupTime\"\"\"" );
        // The helper uses no setup time when the band is unchanged since the previous scan,
        // otherwise 20 seconds expressed as a fraction of a day (20 / 86400).
        builder.addScriptLine(buff, "  ", "bandObs = loifs[loifName].getFrontEnd()"                      );
        builder.addScriptLine(buff, "  ", "if (bandObs == bandPrev ):"                                   );
        builder.addScriptLine(buff, "  ", "  ", "setupTime = 0.0"                                        );
        builder.addScriptLine(buff, "  ", "else:"                                                        );
        builder.addScriptLine(buff, "  ", "  ", "setupTime = 20.0 / 86400"                               );
        builder.addScriptLine(buff, "  ", "setUpRequantizers( startTime, setupTime )"                    );

        builder.addScriptLine(buff);

        return buff;
    }

    /**
     * Returns an empty buffer unless a single-antenna scan was seen; otherwise the script zeroes
     * the mechanical model position of every physical antenna.
     */
    StringBuilder insertY1(ScriptDirector builder, StateResource resourceState) {
        StringBuilder buff = new StringBuilder();
        if ( resourceState.isY1() ) {
            builder.addScriptLine(buff);
            builder.addScriptLine(buff);
            builder.addScriptLine(buff, "#############################");
            builder.addScriptLine(buff, "# Y1 Setup");
            builder.addScriptLine(buff, "#############################");
            builder.addScriptLine(buff);
            builder.addScriptLine(buff, "\"\"\"Set antenna position to 0 to disable geometrical delays.\"\"\"" );
            builder.addScriptLine(buff, "ants = subarray.getAntennas()");
            builder.addScriptLine(buff, "for ant in ants:");
            builder.addScriptLine(buff, "  ", "if (ant.isPhysical() ):");
            builder.addScriptLine(buff, "  ", "  ", "mm = ant.getMechanicalModel()");
            builder.addScriptLine(buff, "  ", "  ", "mm.setX(0.0)");
            builder.addScriptLine(buff, "  ", "  ", "mm.setY(0.0)");
            builder.addScriptLine(buff, "  ", "  ", "mm.setZ(0.0)");
            builder.addScriptLine(buff);
        }
        return buff;
    }

    /**
     * Returns an empty buffer unless the scheduling block uses a recorder; the record delay is
     * given in seconds and converted to days by dividing by 86400.
     */
    StringBuilder insertMark5Vars(ScriptDirector builder, StateResource resourceState) {
        StringBuilder buff = new StringBuilder();
        if ( resourceState.isSbUsesRecorder() ) {
            builder.addScriptLine(buff);
            builder.addScriptLine(buff);
            builder.addScriptLine(buff, "#############################");
            builder.addScriptLine(buff, "# VLBI MARK 5");
            builder.addScriptLine(buff, "#############################");
            builder.addScriptLine(buff, "recordDelaySeconds   = 5.0"                 );  //  Five seconds
            builder.addScriptLine(buff, "recordDelay          = recordDelaySeconds / 86400.0"      );
            builder.addScriptLine(buff, "evlaVdifPacketLength = 5032"                );
            builder.addScriptLine(buff, "mark5cPacketOffset   =   28"                );
            builder.addScriptLine(buff, "vlbiAntennaName      = 'EA'"                );  //  Modify this line, as necessary
            builder.addScriptLine(buff, "vlbiExperimentName   = '", builder.getProjectCode(), "'");
            builder.addScriptLine(buff);
            builder.addScriptLine(buff, "recorder0 = Mark5C('1')"                    );       //  Identify the recorder to use
            builder.addScriptLine(buff                                                );
            builder.addScriptLine(buff, "recorder0.setMode('Mark5B')"                );
            builder.addScriptLine(buff, "recorder0.setPSNMode(0)"                    );
            builder.addScriptLine(buff                                                );
            resourceState.toScriptM5RecordDurs(builder, buff);
        }
        return buff;
    }

    /**
     * The recorder line depends on the same flag as insertMark5Vars, which defines recorder0;
     * refPtg is initialised only when interferometric pointing is used.
     */
    StringBuilder insertScanHeader(ScriptDirector builder, StateResource resourceState, boolean interferometricPtg) {
        StringBuilder buff = new StringBuilder();
        builder.addScriptLine(buff);
        builder.addScriptLine(buff);
        builder.addScriptLine(buff, "#############################");
        builder.addScriptLine(buff, "# SCANS"                        );
        builder.addScriptLine(buff, "#############################");
        if ( interferometricPtg ) {
            builder.addScriptLine(buff, "refPtg = None"                 );
            builder.addScriptLine(buff                                  );
        }
        if ( resourceState.isSbUsesRecorder() )
            builder.addScriptLine(buff, "subarray.setRecorder(recorder0)");
        builder.addScriptLine(buff, "subarray.useState(0)"              );
        builder.addScriptLine(buff, "subarray.setScanNumber(0)"         );
        builder.addScriptLine(buff                                      );
        builder.addScriptLine(buff, "startTime = schedBlockStart"       );
        return buff;
    }

    /**
     * Passes the count of registered VCI file names to the builder, which produces the message
     * count.
     */
    int getVciMessageCount(StateResource resourceState) {
        SortedMap<String, String> vciFileNames = resourceState.getVciFileNames();
        int fileCount = vciFileNames.size();
        return VCI_BUILDER.getVciMessageCount(fileCount);
    }

    void setBlbpStatusProvider( BlbpStatusProvider newProvider) {
        blbpStatusProvider = newProvider;
    }

    void setCbeStatusProvider( CbeStatusProvider newProvider) {
        cbeStatusProvider = newProvider;
    }

    /**
     * The current-scan flag follows the builder's WIDAR configuration, false when none is set,
     * while the found flag is only ever set to true.
     */
    void setHas3BitVar(StateResource resourceState) {
        EvlaWidarConfiguration widar = VCI_BUILDER.getWidar();
        boolean currScanHas3Bit = ( widar == null ) ? false : widar.hasThreeBitBaseband();
        resourceState.setCurrScanHas3Bit(currScanHas3Bit);
        boolean found3BitResource = resourceState.isFound3BitResource();
        if ( currScanHas3Bit && ! found3BitResource )
            resourceState.setFound3BitResource(true);
    }

    /**
     * Stores the number of BLBPs the provider reports with GOOD quality.
     */
    private void updateAvailableBlbps(StateResource resourceState) {
        resourceState.setBlbpsAvailable( blbpStatusProvider.countBlbps(BlbpQuality.GOOD) );
    }

    /**
     * Stores in the VCI builder the WIDAR configuration of the iterator's current resource, which
     * later setups read when no configuration is passed.
     */
    void updateWidar(  ObservationIteratorState iterState,
                         Resource rsrcOverride
    ) throws ScheduleIteratorException {
        VCI_BUILDER.setWidar( fetchWidar(iterState,null) );
    }



}
