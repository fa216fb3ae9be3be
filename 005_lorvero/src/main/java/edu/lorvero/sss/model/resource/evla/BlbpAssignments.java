package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.BaseBand;
import ca.nrc.widar.jaxb.vci.BlbPair;
import ca.nrc.widar.jaxb.vci.SubBand;

import edu.lorvero.sss.model.resource.CorrelatorSubband;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class manages the assignment logic necessary to assign {@link
 * WidarSubband}s to a {@link BlbpPool}.  It's mainly a container for the
 * {@link #WIDAR_BLBP_COUNT}-element data store for all of the WIDAR subbands
 * being assigned to BlBPs, and is responsible for application of the main WIDAR
 * subband -> BlBP assignment logic.</p>
 *
 * <p>This class can be treated as immutable, except in the event that an
 * assignment has to be applied.  The constructor runs the configuration
 * mechanism that "fills in" the BlBP pool / baseband configuration grid.</p>
 *
 * <p>Assignment is achieved in a method similar to Sudoko.  The general
 * constraints are that no two subbands can be present on the same SBOID in the
 * same baseband, and that in the same BlBP ID, no two basebands can have
 * BlBPs (only one WIDAR subband can have BlBPs in the same quadrant at the
 * same time as another subband).  The first constraint is used to disqualify
 * BlBP IDs.</p>
 *
 * <p>Filling in the grid proceeds as follows:<ol>
 * <li><em>Plug in filter IDs</em>.  This is straightforward, since there's
 * only ever one choice in this regard.</li>
 * <li><em>Plug in SBOIDs</em>.  The SBOID is basically a seed for the
 * choices of BlBPs.</li>
 * <li><em>Plug in BlBPs</em>.  At this stage, the choices for a BlBP should
 * be limited to BlBPs that are operational, available, and not already
 * assigned to the BlBP ID.</li>
 * </ol>
 * The mechanics of each of these varies depending on the input and assignment
 * logic.</p>
 *
 * <p>The fields should be considered immutable.  The constructor and/or
 * establishing methods should call generation and assignment logic.</p>
 *
 * <p>The logic in this class is rather complex.  Hopefully the method
 * comments here and elsewhere aid in the maintaining of this code.</p>
 *
 */
public class BlbpAssignments {

    @SuppressWarnings("unused")
    private static final Logger        LOG               = 
        LoggerFactory.getLogger(BlbpAssignments.class);

    /**
     * The BlBP grid is QUAD_COUNT rows by BLBP_ID_COUNT columns. The filter and SBOID grids have
     * one row per phony baseband, up to BB_MAX_COUNT, and 16 columns.
     */
    final static int                   QUAD_COUNT        = 4;
    final static int                   BB_MAX_COUNT      = 4;
    final static int                   FILTER_COUNT      = 16;
    final static int                   SBOID_COUNT       = 16;
    final static int                   BLBP_ID_COUNT     = 16;
    final static int                   WIDAR_BLBP_COUNT  = 
        QUAD_COUNT * BLBP_ID_COUNT;

    private static String EOL = "\n";



    /** this is the pool we're applying our assignments to */
    private BlbpPool                             blbpPool;

    /** a grid to put the filter ID assignments in */
    private WidarSubband[][]                     filterBanks;

    /** a grid to put the SBOID assignments in */
    private WidarSubband[][]                     stnBdOutputs;

    /** our main BlBP -> WIDAR subband assignment grid */
    private WidarSubband[][]                     blbpArray;

    /** holds the subbands and information necessary to assign them */
    private List<PhonyBaseband>                  basebands;

    /** keeps track of how many BlBPs a subband still needs to get */
    private Map<String,Integer>                  unassignedCounts;

    /**
     * a map that's useful for VCI and messaging; note that subbands are looked
     * up by special keys, and subbands can be part of more than one BlBP
     * group
     */
    private Map<String,List<BlbPair>>            vciBlbps;

    /**
     * the intended number of BlBPs (anticipated to be the number initially
     * requested, but may be modified)
     */
    private int                                  originallyRequestedBlbpCountTotal;

    /** assembled list of large and small issues */
    private List<String>                         messages;

    /** initial number of BlBPs requested by each baseband */
    private List<Integer>                        originallyRequestedBlbpCountBB;



    /**
     * <p>Sets up this object to apply BlBP assignments to the specified
     * blbpPool.  It will set up a blank BlBP assignment grid and assign the
     * WIDAR subbands to it.</p>
     *
     * @param blbpPool The pool being configured; if null, only blank grids
     *                 are set up.
     */
    BlbpAssignments(BlbpPool blbpPool) {

        // initVars must run first, because the grids and baseband list it builds are used by every
        // later step. Filters are placed even without a pool, so a null pool still yields blank,
        // well-formed grids.
        this.blbpPool = blbpPool;
        initVars();
        assignFilters();
        if (this.blbpPool != null) {
            assignBoards();
            // The VCI map is built from the final grid, after quadrant rearranging. Messages come
            // last because they compare the final counts.
            fillVciMap();
            addMessagesIfNotSatisfied();
        }

    }




    ////////////////////////////////////////////////////////////////
    ////
    ////     F U N C T I O N A L   A N D   U T I L I T Y 
    ////     M E T H O D S
    ////
    ////////////////////////////////////////////////////////////////


    /**
     * <p>Initializes the grids and flushes prior data out of the vars for
     * certain maps.</p>
     *
     */
    private void initVars() {
        filterBanks  = new WidarSubband[BB_MAX_COUNT][FILTER_COUNT];
        stnBdOutputs = new WidarSubband[BB_MAX_COUNT][SBOID_COUNT];
        blbpArray    = new WidarSubband[QUAD_COUNT][BLBP_ID_COUNT];
        basebands    = new ArrayList<>();
        if (blbpPool != null) {
            for (WidarBaseband bb : blbpPool.getPoolOwner().getWidarBasebands()) {
                List<WidarSubband>[] subbandLists = bb.getSubbandsSplitById();
                for (int s = 0; s < subbandLists.length; s++) {
                    List<WidarSubband> subbands = subbandLists[s];
                    if (subbands.size() > 0) {
                        // A baseband yields one phony entry per non-empty ID list, so it can yield
                        // one, two, or none. List 0 is the primary, and every later list is
                        // treated as secondary.
                        basebands.add(new PhonyBaseband(bb, subbands, s==0));
                    }
                }
            }
        }
        messages           = new ArrayList<>();
        unassignedCounts   = new HashMap<>();
        originallyRequestedBlbpCountBB    = new ArrayList<>();
        originallyRequestedBlbpCountTotal = 0;
        int bbMax = basebands.size();
        for (int bbIndex = 0; bbIndex < bbMax; bbIndex++) {
            PhonyBaseband pbb  = basebands.get(bbIndex);
            // index is the position in basebands, and it doubles as the row in filterBanks and
            // stnBdOutputs. The two-argument assignSingleBlbp and freeOneBlbp rely on it.
            pbb.index          = bbIndex;
            int                bbBlbpCount = 0;
            for (WidarSubband sb : pbb.subbands) {
                if (sb != null) {
                    int sbBlbpCount = sb.getBlbpCount();
                    // Counts are keyed by baseband name and subband ID. Every subband reaching
                    // canAssignBlbps or calcMinSboids must have been registered here, or unboxing
                    // the missing entry throws.
                    unassignedCounts.put(makeKeyFor(sb), sbBlbpCount);
                    bbBlbpCount += sbBlbpCount;
                    originallyRequestedBlbpCountTotal += sbBlbpCount;
                }
            }
            originallyRequestedBlbpCountBB.add(bbBlbpCount);
        }
        vciBlbps           = new HashMap<>();
    }


    /**
     * <p>Returns a copy of the stored filter grid.</p>
     *
     * @return the filter grid as an array.
     */
    WidarSubband[][] getFilterGrid() {

        WidarSubband[][] grid = new WidarSubband[filterBanks.length][];
        for (int i = 0; i < grid.length; i++)
            grid[i] = Arrays.copyOf(filterBanks[i], filterBanks[i].length);
        return grid;

    }


    /**
     * <p>Returns a copy of the stored SBOID grid.</p>
     *
     * @return the SBOID grid as an array.
     */
    WidarSubband[][] getSboidGrid() {

        WidarSubband[][] grid = new WidarSubband[stnBdOutputs.length][];
        for (int i = 0; i < grid.length; i++)
            grid[i] = Arrays.copyOf(stnBdOutputs[i], stnBdOutputs[i].length);
        return grid;

    }


    /**
     * <p>Returns a copy of the stored BlBP grid.</p>
     *
     * @return the BlBP grid as an array.
     */
    public WidarSubband[][] getBlbpGrid() {

        // Rows are copied, but the subband objects they hold are shared with this grid.
        WidarSubband[][] grid = new WidarSubband[blbpArray.length][];
        for (int i = 0; i < grid.length; i++)
            grid[i] = Arrays.copyOf(blbpArray[i], blbpArray[i].length);
        return grid;

    }


    /**
     * <p>Returns the total possible number of BlBPs that the blbpPool
     * encompasses.</p>
     *
     * @return the BlBPs in the assignment grid.
     */
    public int getBlbpCountTotal() {

        // This is fixed at 4 x 16 = 64, whether or not the BlBPs are operational.
        return WIDAR_BLBP_COUNT;

    }


    /**
     * <p>Returns the number of BlBPs that are have been assigned to WIDAR
     * subbands.</p>
     *
     * @return the count of assigned BlBPs.
     */
    public int getBlbpCountAssigned() {
        
        int assigned = 0;
        for (int quad = 0; quad < QUAD_COUNT; quad++) {
            for (int blbp = 0; blbp < BLBP_ID_COUNT; blbp++) {
                if (blbpArray[quad][blbp] != null)
                    assigned++;
            }
        }
        return assigned;

    }


    /**
     * <p>Returns the number of BlBPs in the grid that are not assigned to
     * any subband.</p>
     *
     * @return the count of unassigned BlBPs.
     */
    public int getBlbpCountUnassigned() {

        return getBlbpCountTotal() - getBlbpCountAssigned();

    }


    /**
     * <p>Returns the number of BlBPs that are initially intended to be
     * assigned.</p>
     *
     * @return the count of blbps possibly or intended to be assigned.
     */
    public int getBlbpCountRequested() {

        return originallyRequestedBlbpCountTotal;

    }


    /**
     * <p>Returns the number of BlBPs that have been requested (or
     * "intended"), and thus "not" assigned (yet).</p>
     *
     * @return the count of unassigned BlBPs.
     */
    public int getBlbpCountRequestedButUnassigned() {

        return getBlbpCountRequested() - getBlbpCountAssigned();

    }


    /**
     * <p>Returns the number of BlBPs that are initially known to be
     * operational.</p>
     *
     * @return the count asserted to be operational.
     */
    public int getOperationalBlbpCount() {

        // This needs a non-null pool, so it throws on an instance built with a null pool.
        return blbpPool.getOperationalBlbpCount();

    }


    /**
     * <p>Returns the number of BlBPs that are initially known NOT to be
     * operational.</p>
     *
     * @return the count asserted to be non-operational.
     */
    public int getNonOperationalBlbpCount() {

        return blbpPool.getNonOperationalBlbpCount();

    }


    /**
     * <p>Returns the status of the BlBP as of when it was last tested.</p>
     *
     * @param quadIndex the 0-based index.
     *
     * @param blbpIndex the ID (aka 0-based index).
     *
     * @return true if the BlBP is verified to be operational, otherwise false.
     */
    public boolean getBlbpIsOperational(int quadIndex, int blbpIndex) {

        return blbpPool.blbpIsOperational(quadIndex, blbpIndex);

    }


    /**
     * <p>Returns the number of BlBPs assigned to the specified baseband.</p>
     *
     * @param bbIndex the baseband index.
     *
     * @return how many BlBPs are assigned to the specified baseband.
     */
    public int getBlbpCountAssigned(int bbIndex) {

        int assigned = 0;
        PhonyBaseband pbb = basebands.get(bbIndex);
        for (int quad = 0; quad < QUAD_COUNT; quad++) {
            for (int blbp = 0; blbp < BLBP_ID_COUNT; blbp++) {
                WidarSubband sb = blbpArray[quad][blbp];
                // This compares WidarBaseband identity, so both phony entries of one baseband are
                // counted together.
                if ((sb != null) && (sb.getBaseband() == pbb.bb))
                    assigned++;
            }
        }
        return assigned;

    }


    /**
     * <p>Returns the number of BlBPs intended for use by the specified
     * baseband.</p>
     *
     * @param bbIndex the index of the baseband.
     *
     * @return how many BlBPs are intended for use by the specified baseband.
     */
    public int getBlbpCountRequested(int bbIndex) {

        // An out-of-range index gives 0 instead of throwing.
        return (
            (bbIndex < 0) || (bbIndex >= basebands.size())
        ) ? 0 : originallyRequestedBlbpCountBB.get(bbIndex);

    }


    /**
     * <p>Returns the number of BlBPs requested by the subbands of the
     * specified baseband that are not yet assigned.</p>
     *
     * @param bbIndex the index of the baseband.
     *
     * @return how many requested BlBPs of the specified baseband are still
     *         unassigned.
     */
    public int getBlbpCountRequestedButUnassigned(int bbIndex) {

        int unassigned = 0;
        for (int filterId = 0; filterId < FILTER_COUNT; filterId++) {
            // bbIndex is a filter bank row and must be below BB_MAX_COUNT.
            WidarSubband sb = filterBanks[bbIndex][filterId];
            if (sb != null) {
                unassigned += unassignedCounts.get(makeKeyFor(sb));
            }
        }
        return unassigned;

    }


    /**
     * <p>Returns the number of BlBPs that the specified subband owns.</p>
     *
     * @param sb the subband to check.  May be null, though the count will be
     *           zero.
     *
     * @return how many BlBPs the specified subband owns.
     */
    public int getBlbpCountAssigned(WidarSubband sb) {

        int assigned = 0;
        if (sb != null) {
            String sbKey = makeKeyFor(sb);
            for (int quad = 0; quad < QUAD_COUNT; quad++) {
                for (int blbpId = 0; blbpId < BLBP_ID_COUNT; blbpId++) {
                    WidarSubband blbpSb = blbpArray[quad][blbpId];
                    // Subbands are compared by key, not identity, so equal keys count as the same
                    // owner.
                    if ((blbpSb != null) && sbKey.equals(makeKeyFor(blbpSb))) {
                        assigned++;
                    }
                }
            }
        }
        return assigned;

    }


    /**
     * <p>Returns a new set of the subbands that did not have their
     * number of BlBPs satisfied during this set of assignments.</p>
     *
     * @return the unsatisfied subbands.
     */
    public Set<WidarSubband> getUnsatisfiedSubbands() {

        HashSet<WidarSubband> unsat = new HashSet<>();
        for (String key : unassignedCounts.keySet()) {
            if (unassignedCounts.get(key) > 0) {
                unsat.add(getSubbandFromKey(key));
            }
        }
        return unsat;

    }


    /**
     * <p>Places each subband that requests BlBPs into the filter bank of its
     * baseband, at the filter ID derived from its subband ID.</p>
     */
    private void assignFilters() {

        int bbIndex = 0;
        for (PhonyBaseband pbb : basebands) {
            for (WidarSubband sb : pbb.subbands) {
                if ((sb != null) && (sb.getBlbpCount() > 0)) {
                    // The filter ID is the subband ID modulo 16, so a secondary subband with ID 18
                    // lands at filter 2. Subbands asking for no BlBPs are never placed and so
                    // never assigned. Rows advance once per phony baseband, so at most
                    // BB_MAX_COUNT phony entries fit.
                    filterBanks[bbIndex][sb.getSbId() % FILTER_COUNT] = sb;
                }
            }
            bbIndex++;
        }

    }


    /**
     * <p>Assigns subbands to the appropriate {@link WidarBaseband}, SBOID, and
     * BlBP ID.  Each subband gets assigned to one SBOID/BlBP ID pair per BlBP
     * in the originally requested set.</p>
     *
     * <p>The longer-term general scheme is:<ol>
     * <li>attempt to assign subbands to BlBP IDs that have enough to fill
     *     the subband level.</li>
     * <li>reassign BlBP IDs to baseband already set for a given subband.</li>
     * <li>Reorder existing BlBP values for a baseband/ID pair.</li>
     * <li>Steal one BlBP from a subband that will still have at least
     *     one (if this is not the desired sub-band for a BlBP ID).</li>
     * <li>Reorder existing BlBP values for an output ID, swapping it with
     *     an adjacent ID in an attempt to free up space.</li>
     * </ol></p>
     */
    private void assignBoards() {

        int bbMax = Math.min(BB_MAX_COUNT, basebands.size());

        // populate primary sub-band allocations
        assignBoardsFromMinimumSboids();
        LOG.debug("assigned = "+getBlbpCountAssigned()+", after min SBOIDs.");


        int     iteration   = 0;
        // This caps the outer loop at 100 iterations, because the reorder, swap and free steps can
        // keep undoing each other's placements.
        int     finalInteration = 100;
        boolean useSboidBias = true;
        boolean keepTrying   = true;
        while (
            (getBlbpCountRequestedButUnassigned() > 0)
         && keepTrying
         && (++iteration <= finalInteration)
        ) {

            // keepTrying is reset from the naive result on each iteration, then ORed with the
            // reorder and swap results. Any step that changed something keeps the loop going.
            keepTrying = assignNaively(useSboidBias) > 0;
            LOG.debug(
                "assigned = "+getBlbpCountAssigned()+
                ", after naive attempt; sboid bias="+useSboidBias
            );

            for (int bbIndex = 0; bbIndex < bbMax; bbIndex++){
                if (getBlbpCountRequestedButUnassigned(bbIndex) > 0) {
                    keepTrying |= reorderSboids(bbIndex);
                }
            }
            LOG.debug(
              "assigned = "+getBlbpCountAssigned()+", after reordering "+
              "SBOIDs for BBs"
            );

            for (int bbIndex = 0; bbIndex < bbMax; bbIndex++) {
                if (getBlbpCountRequestedButUnassigned(bbIndex) > 0) {
                    for (WidarSubband sb : 
                        basebands.get(bbIndex).subbands
                    ) {
                        if (
                            (sb != null)
                         && (unassignedCounts.get(makeKeyFor(sb)) > 0)
                        ) {
                            keepTrying |= swapSboids(sb, bbIndex);
                        }
                    }
                }
            }
            LOG.debug(
                "assigned = "+getBlbpCountAssigned()+
                ", after swapping SBOIDs with another BB"
            );

            // Fallback happens only once no step in this iteration made progress. While the SBOID
            // bias is on, singlets are freed, the bias is dropped, and every subband is given at
            // least one BlBP. After that, each idle iteration collapses one BlBP into another ID,
            // and the loop ends when that fails.
            if (!keepTrying) {
                if (useSboidBias) {
                    // If no singlets can be freed while the bias is on, keepTrying stays false and
                    // the loop ends here without a collapse attempt.
                    if (freeSinglets()) {
                        LOG.debug(
                            "assigned = "+getBlbpCountAssigned()+
                            ", after freeing singlets"
                        );
                        keepTrying = true;
                        useSboidBias = false;
                        attemptOneBlbpForEachSubband();
                        LOG.debug(
                            "assigned = "+getBlbpCountAssigned()+
                            ", after getting each SB at least one BlBP"
                        );
                    }
                } else {
                    keepTrying = collapseOneSboid();
                }
            }

        }

        // Quadrant preferences are applied only after all counts are settled, because rearranging
        // moves BlBPs within a column and never changes what is assigned.
        useNaturalQuads();

    }


    /**
     * <p>For each baseband, creates a set of "holes" in which SBOIDs may not
     * be placed if it can be avoided.  Then, for each subband of that
     * baseband, assignes its number of required BlBPs into the minimum
     * possible.  Individual BlBPs are used here, though the BlBP ID
     * selection algorithms are influenced by the empty spaces that BlBPs
     * go into.</p>
     */
    private void assignBoardsFromMinimumSboids() {

        int bbMax = Math.min(BB_MAX_COUNT, basebands.size());
        for (int bbIndex = 0; bbIndex < bbMax; bbIndex++) {
            int minReqdSboidsBB = calcMinSboids(bbIndex);
            // The holes are the SBOIDs this baseband does not need. For example, subbands needing
            // 5 and 3 BlBPs give 2 + 1 = 3 SBOIDs, so 13 holes are requested.
            TreeSet<Integer> holeIndices =
                getHoleIndices(bbIndex, SBOID_COUNT - minReqdSboidsBB);
            for (int filterId = 0; filterId < FILTER_COUNT; filterId++) {
                WidarSubband sb = filterBanks[bbIndex][filterId];
                // sboidsNeeded is fixed before the loop, although calcMinSboids reads the
                // unassigned count that the assignments lower. A null filter slot yields 0 and is
                // rejected by canAssignBlbps.
                int sboidsNeeded = calcMinSboids(sb);
                int sboidsUsed = 0;
                for (int sboid = 0; sboid < SBOID_COUNT; sboid++) {
                    if (!holeIndices.contains(sboid)) {
                        if (assignSingleBlbp(sboid, sb, bbIndex)){
                            // This counts SBOIDs, not BlBPs, and each call places one BlBP. A
                            // subband needing 5 BlBPs gets calcMinSboids 2, so it gets single
                            // BlBPs at 2 SBOIDs here. The remaining 3 are left for assignNaively's
                            // same-SBOID pass.
                            if (++sboidsUsed >= sboidsNeeded) {
                                break;
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * <p>For any subband with no BlBPs assigned, checks to see if there are
     * open BlBPs, and assigns it to one in it's baseband.  If there are no
     * open BlBPs at an SBOID, it identifies a first subband that has multiple
     * BlBPs at that ID and frees one of them before trying to assign.</p>
     */
    private void attemptOneBlbpForEachSubband() {

        // Rows beyond the number of phony basebands are all null and are skipped by the null
        // check.
        for (int bbIndex = 0; bbIndex < BB_MAX_COUNT; bbIndex++) {
            for (int filterId = 0; filterId < FILTER_COUNT; filterId++) {
                WidarSubband sb = filterBanks[bbIndex][filterId];
                if ((sb != null) && (getBlbpCountAssigned(sb) == 0)) {
                    for (int sboid = 0; sboid < SBOID_COUNT; sboid++) {
                        if (stnBdOutputs[bbIndex][sboid] == null) {
                            // The SBOID is used as the BlBP ID here. With no open quadrant, one
                            // BlBP of a subband holding two or more in this column is freed first.
                            if (getQuadsAvailable(sboid) == 0) {
                                freeOneBlbpOfMultipleOwner(sboid);
                                LOG.debug("assigned = "+getBlbpCountAssigned()+", after freeing BlBP at SBOID "+sboid);
                            }
                            if (assignSingleBlbp(sboid, sb, bbIndex)) {
                                break;
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * <p>Takes subbands and attempts to satisfy their outstanding
     * requirements.</p>
     *
     * <p>For any which requires additional BlBPs, make the following attempts
     * in each spot in each quadrant: 1) get assigned a BlBP in the same SBOID,
     * 2) become the owner of BlBPs in any SBOID not used by another subband
     * of the same baseband.</p>
     *
     * @param useSboidBias if true, single BlBPs are first assigned at SBOIDs
     *                     not yet used by the baseband to which the subband
     *                     belongs.
     *
     * @return how many BlBPs were newly assigned.
     */
    private int assignNaively(boolean useSboidBias) {

        int newlyAssigned = 0;
        int bbMax = Math.min(BB_MAX_COUNT, basebands.size());

        // first try SBOIDs not yet used in the subband's baseband
        if (useSboidBias) {
            // Filters form the outer loop and basebands the inner loop, so basebands take turns
            // filter by filter. Only SBOIDs not yet used by the baseband are tried, with one BlBP
            // each.
            l1: for (int filterId = 0; filterId < FILTER_COUNT; filterId++){
              for (int bbIndex = 0; bbIndex < bbMax; bbIndex++){
                WidarSubband sb = filterBanks[bbIndex][filterId];
                if (
                    (sb != null)
                 && (unassignedCounts.get(makeKeyFor(sb)) > 0)
                ) {
                    for (int sboid = 0; sboid < SBOID_COUNT; sboid++) {
                        if (stnBdOutputs[bbIndex][sboid] == null) {
                          if (assignSingleBlbp(sboid, sb, bbIndex)) {
                              newlyAssigned++;
                          }
                          if (getBlbpCountRequestedButUnassigned() == 0) {
                              break l1;
                          }
                        }
                    }
                }
              }
            }
        }

        if (getBlbpCountRequestedButUnassigned() > 0) {
            for (int bbIndex = 0; bbIndex < bbMax; bbIndex++) {
                for (int filterId = 0; filterId < FILTER_COUNT; filterId++) {
                    WidarSubband sb = filterBanks[bbIndex][filterId];
                    if (
                        (sb != null)
                     && (unassignedCounts.get(makeKeyFor(sb)) > 0)
                    ) {
                        // Pass 1 fills the remaining quadrants at SBOIDs the subband already
                        // holds. Pass 2 tries every SBOID, and canAssignBlbps rejects those held
                        // by another subband of the same baseband.
                        for (
                            int pass = 1; pass <= 2; pass++
                        ) {
                            boolean sameSboidBias = (pass == 1);
                            for (int sboid = 0; sboid < SBOID_COUNT; sboid++) {
                                if (
                                    !sameSboidBias 
                                 || (stnBdOutputs[bbIndex][sboid] == sb)
                                ) {
                                    newlyAssigned += 
                                        assignBlbps(sboid, sb, bbIndex);
                                }
                                if (getBlbpCountRequestedButUnassigned() == 0) {
                                    return newlyAssigned;
                                }
                            }
                        }
                    }
                }
            }
        }

        return newlyAssigned;

    }


    /**
     * <p>Looks for any BlBP IDs in the table that have at least one open
     * slot, and then checks the quadrants to find any subbands that have
     * BlBPs assigned to BlBP IDs other than the one we're currently checking.
     * For each such subband found it will attempt to free exactly one BlBP
     * from the subband at the other BlBP ID.  Once freed, that BlBP goes
     * toward the open BlBP ID discussed above.  More succinctly, we're
     * performing the following steps:</p>
     *
     * <ol>
     * <li>find a BlBP ID with a free slot</li>
     * <li>in one of the free slots, assign a subband already assigned to that
     *     BlBP ID, moving one of its BlBPs from a different BlBP ID.</li>
     * </ol>
     *
     * @return true if we were successful in shuffling BlBPs around.
     */
    private boolean collapseOneSboid() {

        boolean success = false;
        for (int blbpId = 0; blbpId < BLBP_ID_COUNT; blbpId++) {
            if (getQuadsAvailable(blbpId) > 0) {
                for (int quad = 0; quad < QUAD_COUNT; quad++) {
                    WidarSubband sb = blbpArray[quad][blbpId];
                    if (sb != null) {
                        for (int sboid = 0; sboid < SBOID_COUNT; sboid++) {
                            // A BlBP is taken from another ID the subband holds and given to this
                            // ID. If the reassignment fails, the freed BlBP stays unassigned and
                            // the subband's outstanding count goes back up.
                            if ((sboid != blbpId) && (getQuadsUsedBy(sb, sboid) > 0) && freeOneBlbp(sboid, sb)) {
                                success = assignSingleBlbp(blbpId, sb);
                                if (success) {
                                    LOG.debug("reassigned one BlBP to a different BlBP ID");
                                    return success;
                                }
                            }
                        }
                    }
                }
            }
        }

        return success;

    }


    /**
     * <p>Returns indices of the holeCount number of SBOIDs that are
     * "reserved" to help the original BlBP commitments be fulfilled.  These
     * "holes" are the ones that we do not assign BlBPs to in {@link
     * #assignBoardsFromMinimumSboids()}.</p>
     *
     * @param bbIndex the baseband to check for spaces to leave open.
     *
     * @param holeCount how many open spaces in the baseband to leave open.
     *
     * @return the indices of the SBOIDs that should be left open.
     */
    private TreeSet<Integer> getHoleIndices(int bbIndex, int holeCount) {

        TreeSet<Integer> indices = new TreeSet<>();
        if (holeCount > 0) {
            int holes = 0;
            // Each baseband index reserves a different parity and direction: index 0 takes even
            // IDs from 14 down, 1 odd from 15 down, 2 even from 0 up, 3 odd from 1 up. Each
            // pattern has at most 8 slots, so a larger holeCount still yields 8 holes. For
            // example, holeCount 3 at index 0 gives {14, 12, 10}.
            switch (bbIndex) {
                case 0:
                  for (int sboid = SBOID_COUNT - 2; (sboid >= 0) && (holes < holeCount); holes++, sboid -= 2) {
                    indices.add(sboid);
                  }
                  break;
                case 1:
                  for (int sboid = SBOID_COUNT - 1; (sboid >= 1) && (holes < holeCount); holes++, sboid -= 2) {
                    indices.add(sboid);
                  }
                  break;
                case 2:
                  for (int sboid = 0; (sboid <= SBOID_COUNT-2) && (holes < holeCount); holes++, sboid += 2) {
                    indices.add(sboid);
                  }
                  break;
                case 3:
                  for (int sboid = 1; (sboid <= SBOID_COUNT-1) && (holes < holeCount); holes++, sboid += 2) {
                    indices.add(sboid);
                  }
                  break;
                default:
                    // Callers cap bbIndex at BB_MAX_COUNT, so only a fifth baseband row reaches
                    // this.
                    throw new RuntimeException("Unexpected baseband index of "+bbIndex);
            }
        }
        return indices;

    }


    /**
     * <p>Satisfies a single BlBP in the specified baseband at the specified
     * SBOID.  It gives the BlBP the lowest available quadrant, starting with
     * the one corresponding to the baseband index.</p>
     *
     * <p>This method calls the six-arg version of itself, and is called by
     * the two-arg version.</p>
     *
     * @param blbpId the SBOID of the BlBP ID (aka zero-based index).
     *
     * @param sb the subband that wants a BlBP.
     *
     * @param bbIndex the baseband that owns the subband.  This is not
     *                necessarily the baseband that the subband reports it
     *                belongs to, as a BlBP can be shared by two different
     *                WIDAR basebands.
     *
     * @return true if a BlBP was given out, false if not.
     */
    private boolean assignSingleBlbp(int blbpId, WidarSubband sb, int bbIndex) {

        if (!canAssignBlbps(sb, bbIndex, blbpId)) {
            return false;
        }

        String sbKey         = makeKeyFor(sb);
        int    unassigned    = unassignedCounts.get(sbKey);
        // The quadrant equal to bbIndex is tried first and the rest in ascending order. bbIndex
        // must therefore be below QUAD_COUNT. For bbIndex 2 the order is 2, 0, 1, 3.
        boolean success      =
            assignSingleBlbp(
                bbIndex, blbpId, bbIndex, sb, sbKey, unassigned
            );
        for (int quad = 0; (quad < QUAD_COUNT) && !success; quad++) {
            if (quad != bbIndex) {
                success = assignSingleBlbp(quad, blbpId, bbIndex, sb, sbKey, unassigned);
            }
        }

        return success;

    }


    /**
     * <p>Assigns a single BlBP to the specified BlBP ID for the specified
     * subband.  This is really a convenience method that calls the three-arg
     * version of assignSingleBlbp(), as it uses the subband to locate the
     * owning baseband and delegates to the alternate method.</p>
     *
     * @param blbpId the ID of the BlBP.
     *
     * @param sb the sub-band that wants a BlBP.
     *
     * @return true if the BlBP was assigned, false otherwise.
     */
    private boolean assignSingleBlbp(int blbpId, WidarSubband sb) {

        return assignSingleBlbp(blbpId, sb, getPhonyBaseband(sb).index);

    }


    /**
     * <p>Assigns a single subband to a BlBP in the specified quadrant (aka
     * baseband index).</p>
     *
     * @param quad the quadrant to put the BlBP into.
     *
     * @param blbpId the BlBP ID for the new BlBP.
     *
     * @param bbIndex the index of the baseband (normally matches the
     *                quadrant).
     *
     * @param sb the subband to assign to the BlBP.
     *
     * @param sbKey the map-friendly key for the subband.
     *
     * @param sbUnassignedBlbpCount the number of unassigned BlBPs for this
     *                              subband.
     *
     * @return true if the BlBP was assigned, false otherwise.
     */
    private boolean assignSingleBlbp(
        int       quad,
        int       blbpId,
        int       bbIndex,
        WidarSubband sb,
        String       sbKey,
        int          sbUnassignedBlbpCount
    ) {
        boolean success = false;
        if ((blbpArray[quad][blbpId] == null) && (blbpPool.blbpIsOperational(quad, blbpId))) {
            blbpArray   [quad       ][blbpId] = sb;
            // The SBOID index and the BlBP ID are the same column number throughout this class.
            // Taking BlBP ID n for a baseband also marks SBOID n of that baseband's row.
            // getQuadsAvailable(sboid) and the SBOID loops depend on this.
            stnBdOutputs[bbIndex    ][blbpId] = sb;
            // sbUnassignedBlbpCount was read by the caller before it tried the quadrants. Using it
            // here is sound only because the caller stops at the first success, so this decrement
            // happens at most once per read.
            unassignedCounts.put(sbKey, sbUnassignedBlbpCount - 1);
            success = true;
        }

        return success;

    }


    /**
     * <p>Assigns BlBPs for the specified subband into the specified baseband
     * at the specified SBOID.</p>
     *
     * @param blbpId the SBOID of the BlBP ID (aka zero-based index).
     *
     * @param sb the subband that wants a BlBP.
     *
     * @param bbIndex the baseband that owns the subband.  This is not
     *                necessarily the baseband that the subband reports it
     *                belongs to, as a BlBP can be shared by two different
     *                WIDAR basebands.
     *
     * @return how many BlBPs were assigned.
     */
    private int assignBlbps(int blbpId, WidarSubband sb, int bbIndex) {

        if (!canAssignBlbps(sb, bbIndex, blbpId)) {
            return 0;
        }

        String sbKey         = makeKeyFor(sb);
        int    newlyAssigned = 0;
        int unassigned = unassignedCounts.get(sbKey);
        for (
            int quad = 0;
            (quad < QUAD_COUNT) && (newlyAssigned < unassigned);
            quad++
        ) {
            // Quadrants are filled in ascending order until the subband's outstanding count is
            // met, and the count is updated once at the end.
            if ((blbpArray[quad][blbpId] == null) && (blbpPool.blbpIsOperational(quad, blbpId))) {
                blbpArray   [quad       ][blbpId] = sb;
                stnBdOutputs[bbIndex    ][blbpId] = sb;
                newlyAssigned++;
            }
        }

        if (newlyAssigned > 0)
            unassignedCounts.put(sbKey, unassigned - newlyAssigned);
        return newlyAssigned;

    }


    /**
     * <p>Iterates over the SBOIDs of the specified baseband, and for each one
     * whose subband still needs BlBPs, looks for another SBOID that holds no
     * more BlBPs of this baseband but has enough room (its own plus empty
     * operational BlBPs) to give the hungry subband more BlBPs.  If found,
     * the two SBOIDs are exchanged.</p>
     *
     * @param bbIndex which baseband to check for SBOIDs to tweak.
     *
     * @return true iff any exchanges were made.
     */
    private boolean reorderSboids(int bbIndex) {

        boolean madeSwaps     = false;
        int     iteration     = 1;
        int     lastIteration = SBOID_COUNT * SBOID_COUNT;
        WidarBaseband hungryBb = basebands.get(bbIndex).bb;
        for (
            int hungrySboid = 0;
            (hungrySboid < SBOID_COUNT) && (iteration <= lastIteration);
            hungrySboid++, iteration++
        ) {
            WidarSubband hungrySb = stnBdOutputs[bbIndex][hungrySboid];
            WidarSubband friendSb = null;
            if (
                (hungrySb != null)
             && (unassignedCounts.get(makeKeyFor(hungrySb)) > 0)
            ) {
                boolean swap = false;
                int     blbpsUsedByHungrySb = 0;
                for (int quad = 0; quad < QUAD_COUNT; quad++) {
                    if (blbpArray[quad][hungrySboid] == hungrySb) {
                        blbpsUsedByHungrySb++;
                    }
                }
                int     blbpsUsedByFriendSb = -1;
                int     emptyBlbps          = -1;
                int     friendSboid         = -1;
                while (++friendSboid < SBOID_COUNT) {
                    blbpsUsedByFriendSb = 0;
                    emptyBlbps          = 0;
                    for (int quad = 0; quad < QUAD_COUNT; quad++) {
                        if (blbpArray[quad][friendSboid] == null) {
                            if (blbpPool.blbpIsOperational(quad, friendSboid))
                                emptyBlbps++;
                        }
                        else if (
                            blbpArray[quad][friendSboid].getBaseband() ==
                            hungryBb
                        ) {
                            blbpsUsedByFriendSb++;
                        }
                    }
                    // The friend column must hold no more of this WidarBaseband's BlBPs than the
                    // hungry subband holds, but have more room once its empty operational slots
                    // are added. For example, hungry holds 1 BlBP and the friend holds 1 with 2
                    // empty: 1 <= 1 and 1 + 2 > 1, so they swap.
                    if (
                        (blbpsUsedByFriendSb <= blbpsUsedByHungrySb)
                     && ((blbpsUsedByFriendSb + emptyBlbps) > 
                               blbpsUsedByHungrySb)
                    ) {
                        swap         = true;
                        friendSb = stnBdOutputs[bbIndex][friendSboid];
                        break;
                    }
                }

                if (swap) {
                    LOG.debug(
                        "  Performing swap for BB "+bbIndex+
                        ": hungry="+hungrySboid+
                        ", friend="+friendSboid
                    );
                    // Both SBOIDs are emptied before either is refilled, so canAssignBlbps sees
                    // each row slot free. friendSb may be null when the friend SBOID is unused in
                    // this baseband, and both calls then do nothing for it.
                    freeAllBlbps(bbIndex, hungrySboid, hungrySb);
                    freeAllBlbps(bbIndex, friendSboid, friendSb);
                    assignBlbps(friendSboid, hungrySb, bbIndex);
                    assignBlbps(hungrySboid, friendSb, bbIndex);
                    madeSwaps    = true;
                    // The loop increment turns -1 into 0, so the scan restarts from SBOID 0 after
                    // every swap. iteration still advances on every step, which caps the total
                    // steps at SBOID_COUNT squared, 256, even if swaps keep happening.
                    hungrySboid = -1; // rev hungrySboid to 0
                }

            }
        }

        return madeSwaps;

    }


    /**
     * <p>Checks the SBOIDs of each of the basebands and identifies those
     * subbands which hold exactly one BlBP at an SBOID.  In those instances,
     * performs a free operation to "kick out" the owned BlBP.</p>
     *
     * @return true iff anything was freed-up.
     */
    private boolean freeSinglets() {

        boolean freed = false;
        for (int bbIndex = 0; bbIndex < stnBdOutputs.length; bbIndex++) {
            for (int sboid = 0; sboid < SBOID_COUNT; sboid++) {
                WidarSubband sb = stnBdOutputs[bbIndex][sboid];
                // Only subbands holding exactly one BlBP at an SBOID are freed, returning that
                // BlBP to their outstanding count.
                if ((sb != null) && (getQuadsUsedBy(sb, sboid) == 1)) {
                    freed |= freeOneBlbp(sboid, sb);
                }
            }
        }
        return freed;

    }


    /**
     * <p>Frees all BlBPs of the specified subband at the specified SBOID,
     * returns them to the subband's unassigned count, and clears the SBOID
     * in the specified baseband.</p>
     *
     * @param bbIndex the baseband whose SBOID is cleared.
     *
     * @param sboid the output ID to free.
     *
     * @param sb the subband whose BlBPs are freed; null does nothing.
     */
    private void freeAllBlbps(int bbIndex, int sboid, WidarSubband sb) {

        if (sb == null) {
            return;
        }

        int blbpsFreed = 0;
        for (int quad = 0; quad < QUAD_COUNT; quad++) {
            if (blbpArray[quad][sboid] == sb) {
                blbpArray[quad][sboid] = null;
                blbpsFreed++;
            }
        }
        String sbKey = makeKeyFor(sb);
        // The freed BlBPs return to the subband's outstanding count, so later passes may place
        // them again.
        unassignedCounts.put(sbKey, unassignedCounts.get(sbKey) + blbpsFreed);
        stnBdOutputs[bbIndex][sboid] = null;

    }


    /**
     * <p>Looks for the first subband with multiple BlBPs at the
     * specified SBOID, and frees a BlBP owned by that subband from that
     * SBOID.</p>
     *
     * @param sboid the SBOID for which to free a BlBP (of a subband with
     *        multiple BlBPs).
     *
     * @return success (true) or not (false).
     */
    private boolean freeOneBlbpOfMultipleOwner(int sboid) {

        boolean         freed   = false;
        // The scratch set is cleared on each call. A subband counts as multiple when its key
        // appears in two quadrants of the column.
        sbsAtSboid.clear();
        WidarSubband targetSb = null;
        for (int quad = 0; quad < QUAD_COUNT; quad++) {
            WidarSubband sb = blbpArray[quad][sboid];
            if (sb != null) {
                String sbKey = makeKeyFor(sb);
                if (sbsAtSboid.contains(sbKey)) {
                    targetSb = sb;
                    break;
                } else {
                    sbsAtSboid.add(sbKey);
                }
            }
        }

        if (targetSb != null) {
            freed = freeOneBlbp(sboid, targetSb);
        }

        return freed;

    }
    /**
     * This is scratch storage for freeOneBlbpOfMultipleOwner only, and it holds no state between
     * calls.
     */
    private HashSet<String> sbsAtSboid = new HashSet<>();


    /**
     * <p>Clears exactly one BlBP belonging to the specified subband from the
     * specified SBOID, making it once again available for assignment.
     * Additionally if the subband has no BlBPs left at that SBOID, clears the
     * SBOID in the owning baseband.</p>
     *
     * <em>TODO: free one but declare success only if it is of a different
     * baseband (if it helps sboid layout lots more)</em>
     *
     * @param sboid the SBOID from which to free another BlBP.
     *
     * @param sb the subband of interest.
     *
     * @return true iff cleared exactly one BlBP.
     */
    private boolean freeOneBlbp(int sboid, WidarSubband sb) {

        if (sb == null) {
            return false;
        }

        boolean success = false;

        int quadsUsedByThisSb = QUAD_COUNT;
        for (int quad = 0; quad < QUAD_COUNT; quad++) {
            if (blbpArray[quad][sboid] == sb) {
                if (!success) {
                    blbpArray[quad][sboid] = null;
                    String sbKey = makeKeyFor(sb);
                    unassignedCounts.put(sbKey, unassignedCounts.get(sbKey) + 1);
                  // quadsUsedByThisSb starts at four and drops for every quad that does not hold
                  // sb and for the one freed. The break at a second holding quad stops the count
                  // from reaching zero. So the SBOID is cleared only when the freed BlBP was the
                  // subband's last one in this column. For example, a lone BlBP in quad 1 gives 4,
                  // 3, 2, 1, 0, and the SBOID is cleared.
                  quadsUsedByThisSb--;
                  success = true;
                } else break;
            } else {
              quadsUsedByThisSb--;
            }
        }
  
        if (quadsUsedByThisSb < 1) {
            // The row cleared is the index of the subband's own phony baseband. That is not
            // necessarily the bbIndex that was passed when the BlBP was assigned.
            stnBdOutputs[getPhonyBaseband(sb).index][sboid] = null;
        }

        return success;

    }


    /**
     * <p>Try to assign the unsatisfied subband to an SBOID of the same
     * baseband by exchanging SBOIDs with a different baseband.  For each
     * BlBP ID with an open slot, looks for another baseband that does not use
     * that ID as an SBOID, and one of whose subbands sits at an SBOID that
     * the unsatisfied subband's baseband leaves free (or already gives to the
     * unsatisfied subband).  One BlBP of that other subband is moved to the
     * open BlBP ID, and the unsatisfied subband gets a BlBP at the freed
     * SBOID.</p>
     *
     * @param unsatisfiedSb the subband to try to satisfy.
     *
     * @param unsatisfiedBbIndex the index of the baseband that owns this
     *                           subband.
     *
     * @return true iff an exchange was made.
     */
    private boolean swapSboids(WidarSubband unsatisfiedSb, int unsatisfiedBbIndex) {

        boolean success = false;
        int     bbMax = Math.min(BB_MAX_COUNT, basebands.size());
        // The open IDs are collected before any changes, so an ID filled by an earlier exchange
        // can still be visited.
        ArrayList<Integer> openBlbpIds = new ArrayList<>();
        for (int blbpId = 0; blbpId < BLBP_ID_COUNT; blbpId++) {
            if (getQuadsAvailable(blbpId) > 0) {
                openBlbpIds.add(blbpId);
            }
        }

        for (int openBlbpId : openBlbpIds) {
          for (
              int candidateBbIndex = 0;
              (candidateBbIndex < bbMax) && !success;
              candidateBbIndex++
          ) {
            if (
                (candidateBbIndex != unsatisfiedBbIndex)
             && (stnBdOutputs[candidateBbIndex][openBlbpId] == null)
            ) {
                for (int sboid = 0; (sboid < SBOID_COUNT) && !success; sboid++){
                    WidarSubband candidateSb = stnBdOutputs[candidateBbIndex][sboid];
                    if (candidateSb != null) {
                        WidarSubband sbOfUnsatBb = stnBdOutputs[unsatisfiedBbIndex][sboid];
                        // The unsatisfied baseband must leave this SBOID free or already give it
                        // to the unsatisfied subband, or its BlBP could not be placed there.
                        if ((sbOfUnsatBb == null) || (sbOfUnsatBb == unsatisfiedSb)) {
                            freeOneBlbp       (     sboid, candidateSb);
                            // The BlBP freed from the candidate at sboid is replaced at the open
                            // ID, in the candidate's own baseband row. The unsatisfied subband
                            // then takes the slot freed at sboid.
                            assignSingleBlbp  (openBlbpId, candidateSb, candidateBbIndex);
                            assignSingleBlbp  (     sboid, unsatisfiedSb, unsatisfiedBbIndex);
                            success = true;
                            return success;
                        }
                    }
                }
            }
          }
        }

        return success;

    }


    /**
     * <p>Executes updates to the main BlBP assignment grid to put each subband
     * into a BlBP in its preferred quadrant.</p>
     */
    private void useNaturalQuads() {

        for (int blbpId = 0; blbpId < BLBP_ID_COUNT; blbpId++) {
            rearrangeQuads(blbpId);
        }

    }


    /**
     * <p>Rearranges the the BlBPs of a particular BlBP ID to move the BlBPs
     * into their preferred quadrants if possible.  This will involve
     * repeatedly iterating over the quadrants until there are no more places
     * that BlBPs can be swapped, as any given swap may cause some other BlBP
     * to have an incorrect quadrant.</p>
     */
    private void rearrangeQuads(int blbpId) {

        if (blbpPool != null) {
            for (int quad = 0; quad < QUAD_COUNT; quad++) {
                if (blbpPool.blbpIsOperational(quad, blbpId)) {
                    WidarSubband mySb  = blbpArray[quad][blbpId];
                    if (mySb != null) {
                        int myPrefQuad = getPhonyBaseband(mySb).preferredQuad;
                        // Only quadrants within one BlBP ID column are exchanged. SBOIDs,
                        // unassigned counts and per-subband totals stay unchanged, and both quads
                        // involved are operational. A null occupant makes this a move into an
                        // empty slot.
                        if (blbpPool.blbpIsOperational(myPrefQuad, blbpId) && (quad != myPrefQuad)) {
                            WidarSubband friendSb   = blbpArray[myPrefQuad][blbpId];
                            int friendsPrefQuad = (friendSb == null) ? -1
                                : getPhonyBaseband(friendSb).preferredQuad;
                            // A swap is skipped when the occupant already sits in its own
                            // preferred quad, so a correctly placed BlBP is never displaced. Each
                            // swap raises the number of correctly placed BlBPs, so the restarts
                            // end after at most QUAD_COUNT swaps.
                            if (friendsPrefQuad != myPrefQuad) {
                                blbpArray[myPrefQuad][blbpId] = mySb;
                                blbpArray[quad      ][blbpId] = friendSb;
                                // If the displaced BlBP also landed in its preferred quad, nothing
                                // new is out of place and the scan goes on. Otherwise it restarts
                                // at quad 0, because the moved BlBP may now need its own swap.
                                if (friendsPrefQuad != quad)
                                    quad = -1;
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * <p>Given a baseband and an SBOID, checks the grid to see if the SBOID is
     * free in the baseband (and currently assigned to the subband or
     * unassigned).</p>
     *
     * @param sb the subband requesting/being given
     *
     * @param bbIndex the baseband index of the subband.  The subband and
     *                baseband index should agree.
     *
     * @param sboid the SBOID that needs to be free in the board in question.
     *
     * @return whether the specified sub-band can use the specified SBOID.
     */
    private boolean canAssignBlbps(WidarSubband sb, int bbIndex, int sboid){

        // sanity checks
        if (sb == null)
            return false;
        // Reading the count of an unregistered subband unboxes null and throws.
        if (unassignedCounts.get(makeKeyFor(sb)) < 1)
            return false;

        // the SBOID is available if it's unused or already used by this subband
        WidarSubband currSb = stnBdOutputs[bbIndex][sboid];
        // An SBOID in a baseband row belongs to at most one subband. Further BlBPs at that ID are
        // allowed only for the subband already holding it.
        if ((currSb != null) && (currSb != sb))
           return false;

        return true;

    }


    /**
     * <p>Tells how many SBOIDs a baseband needs, by summing the minimum SBOID
     * counts of its subbands.</p>
     *
     * @param bbIndex the baseband for which to provide the minimum count.
     *
     * @return the minimum number of SBOIDs that the specified baseband needs
     *         to satisfy its BlBP needs.
     */
    private int calcMinSboids(int bbIndex) {

        int min = 0;
        for (int filterId = 0; filterId < FILTER_COUNT; filterId++) {
            min += calcMinSboids(filterBanks[bbIndex][filterId]);
        }

        return min;

    }


    /**
     * <p>Tells how many SBOIDs a subband needs just by counting its
     * unassigned BlBPs, each SBOID holding up to one BlBP per quadrant.</p>
     *
     * @param sb the subband for which the SBOID needs are being calculated.
     *
     * @return the minimum number of SBOIDs that the specified sub needs to
     *         satisfy its BlBP needs.
     */
    private int calcMinSboids(WidarSubband sb) {

        int min             = 0;
        int blbpsRequested = (sb == null) ?
            0 : unassignedCounts.get(makeKeyFor(sb));
        if (blbpsRequested != 0) {
            // This is the ceiling of blbps over QUAD_COUNT, because one SBOID can hold at most one
            // BlBP per quadrant. For example, 1 and 4 give 1, 5 and 8 give 2, and 9 gives 3.
            min = (((blbpsRequested - 1) / QUAD_COUNT) + 1);
        }

        return min;

    }

    
    /**
     * <p>Determines how many quadrants (or "how many more") the specified
     * BlBP ID can accept.</p>
     *
     * @param blbpId which BlBP ID is being checked.
     *
     * @return the number of quadrants which are open in the BlBP ID.
     */
    private int getQuadsAvailable(int blbpId) {

        int avail = 0;
        for (int quad = 0; quad < QUAD_COUNT; quad++) {
            if ((blbpArray[quad][blbpId] == null) && (blbpPool.blbpIsOperational(quad, blbpId))) {
                avail++;
            }
        }

        return avail;

    }


    /**
     * <p>Determines how many quadrants the specified subband uses at the
     * specified BlBP ID.</p>
     *
     * @param sb The subband being checked; cannot be null.
     *
     * @param blbpId which BlBP ID is being checked.
     *
     * @return the number of quadrants ssuch that the subband is the one being
     *         held in the quadrants, at the BlBP ID.
     */
    private int getQuadsUsedBy(WidarSubband sb, int blbpId) {

        int used = 0;
        for (int quad = 0; quad < QUAD_COUNT; quad++) {
            if (blbpArray[quad][blbpId] == sb) {
                used++;
            }
        }

        return used;

    }


    /**
     * <p>Creates the map key for a subband from its baseband name and
     * subband ID.</p>
     *
     * @param sb the subband for whom a map key is being created.
     *
     * @return the map key, or "NULL" for a null subband.
     */
    private String makeKeyFor(WidarSubband sb) {

        return (sb == null) ? "NULL" : sb.getBaseband().getName()+"."+sb.getSbId();

    }


    /**
     * <p>Creates the map key, given a VCI-type baseband/subband pair.</p>
     *
     * @param bb the baseband for which to create an entry.
     *
     * @param sb the WIDAR subband for which to create an entry.
     *
     * @return the map key.
     */
    private String makeKeyFor(BaseBand bb, SubBand sb) {

        int sbId = sb.getSbid();
        // For an input quant of 8 with an odd bbA, the VCI subband ID is shifted by FILTER_COUNT.
        // This makes it match the IDs of 16 and above held by a secondary phony baseband. For
        // example, sbid 3 gives key "name.19".
        if ((bb.getInQuant() == 8) && ((bb.getBbA() % 2) == 1))
            sbId += FILTER_COUNT;
        return bb.getName()+"."+sbId;

    }


    /**
     * <p>Translates the specified map key into a subband object.  As this is a
     * convenience method, no validation is performed.</p>
     *
     * @param key the map key to dissasemble to determine the subband.
     *
     * @return the subband represented by the specified key.
     */
    private WidarSubband getSubbandFromKey(String key) {

        // This splits at every '.', so it assumes baseband names contain none. It searches only
        // baseband entries known to this object.
        String[] tokens = key.split("\\.");
        WidarBaseband bb = null;
        for (PhonyBaseband pbb : basebands) {
            if (pbb.bb.getName().equals(tokens[0])) {
                bb = pbb.bb;
                break;
            }
        }
        WidarSubband sb = null;
        if (bb != null) {
            int sbId = Integer.parseInt(tokens[1]);
            for (CorrelatorSubband csb : bb.getSubbands()) {
                sb = (WidarSubband) csb;
                if (sb.getSbId() == sbId)
                    break;
            }
        }

        return sb;

    }


    /**
     * <p>Returns the {@link PhonyBaseband} instance containing the
     * specified subband.  If not found, returns null.</p>
     *
     * @param sb the subband to find.
     *
     * @return the appropriate phony baseband, or null if none was found.
     */
    private PhonyBaseband getPhonyBaseband(WidarSubband sb) {

        PhonyBaseband phony = null;
        if (sb != null) {
            WidarBaseband bb = sb.getBaseband();
            for (PhonyBaseband pbb : basebands) {
                if (
                    (pbb.bb == bb)
                 && 
                       (
                         (pbb.isPrimary && (sb.getSbId() < FILTER_COUNT))
                      || (!pbb.isPrimary && (sb.getSbId() >= FILTER_COUNT))
                       )
                ) {
                    phony = pbb;
                    break;
                }
            }
        }
        return phony;

    }


    private class PhonyBaseband implements Comparable<PhonyBaseband> {
        int score;
        /** position of this phony baseband in the basebands list */
        int                     index;
        int                     preferredQuad;
        boolean                 isPrimary;
        WidarBaseband           bb;
        List<WidarSubband>      subbands;
        PhonyBaseband(WidarBaseband bb, List<WidarSubband> subbands, boolean isPrimary) {
            this.bb                  = bb;
            this.index               = -1;
            this.isPrimary           = isPrimary;
            this.subbands            = subbands;
            this.score               = -1;
            String bbName           = bb.getName();
            if ("A1/C1".equals(bbName)) {       // first
                preferredQuad = 0;
            } else if ("A2/C2".equals(bbName)) {// second
                preferredQuad = 1;
            } else if ("B1/D1".equals(bbName)) {// third
                preferredQuad = 2;
            } else if ("B2/D2".equals(bbName)) {// fourth
                preferredQuad = 3;
            } else if ("A0/C0".equals(bbName)) {// primary first; secondary second
                // A baseband named here shares quadrants between its primary and secondary
                // entries. Names not listed keep the default preferred quadrant 0.
                preferredQuad = isPrimary ? 0 : 1;
            } else if ("B0/D0".equals(bbName)) {// primary third; secondary fourth
                preferredQuad = isPrimary ? 2 : 3;
            }
            if (preferredQuad >= QUAD_COUNT) {
                preferredQuad = QUAD_COUNT - 1;
            }
        }
        @Override
        public int compareTo(PhonyBaseband that) {
            return this.score - that.score;
        }
    }



    ////////////////////////////////////////////////////////////////
    ////
    ////     V C I   S U P P O R T   M E T H O D S
    ////
    ////////////////////////////////////////////////////////////////
    ////
    ////     The following section contains what is basically the
    ////     WIDAR presence in the VCI
    ////
    ////////////////////////////////////////////////////////////////


    /**
     * <p>Constructs entries that can be added to in the HashMap that will
     * ultimately be used by the {@link BlbpAssignments#appendTo(List,BaseBand,SubBand)}
     * method when constructing the VCI StateChange object.</p>
     *
     */
    private void fillVciMap() {

        vciBlbps.clear();
        for (int quad = 0; quad < QUAD_COUNT; quad++) {
            String  prevKey = "";
            BlbPair  prevVci = null;
            for (int blbpId = 0; blbpId < BLBP_ID_COUNT; blbpId++) {
                WidarSubband sb = blbpArray[quad][blbpId];
                if (sb != null) {
                    String currKey = makeKeyFor(sb);
                    List<BlbPair> vciList = vciBlbps.get(currKey);
                    // Within one quadrant, a run of consecutive BlBP IDs held by the same subband
                    // key becomes a single BlbPair. For example, IDs 3, 4 and 5 of quadrant index
                    // 0 held by one subband give quadrant 1, first 3, count 3.
                    if (!currKey.equals(prevKey)) {
                        BlbPair vci = new BlbPair();
                        // VCI quadrants are 1-based, while BlBP IDs stay 0-based.
                        vci.setQuadrant     (quad+1);
                        vci.setFirstBlbPair (blbpId);
                        vci.setNumBlbPairs  (1);
                        if (vciList == null) {
                            vciList = new ArrayList<>();
                            vciBlbps.put(currKey, vciList);
                        }
                        vciList.add(vci);
                        prevKey  = currKey;
                        prevVci = vci;
                    } else {
                        prevVci.setNumBlbPairs(1 + prevVci.getNumBlbPairs());
                    }
                } else {
                    // An empty cell ends the current run, so the same subband after a gap starts a
                    // new BlbPair.
                    prevKey = "";
                    prevVci = null;
                }
            }
        }

    }


    /**
     * <p>Adds any JAXB-based {@link BlbPair} elements to the
     * specified list that are required for the specified subband.  If no BlBPs
     * are to be added, the list is left unchanged.</p>
     *
     * <p>Note that adjacent BlBPs of a subband in the same quadrant are
     * combined into a single {@link BlbPair} element, while the map may
     * contain multiple entries for a given subband.</p>
     *
     * @param vciBlbpList the list to add the BlBP IDs to.
     *
     * @param bb the baseband of interest.
     *
     * @param sb the subband of interest in that baseband.
     *
     * @return whether at least one matching BlBP was added to the list.
     */
    boolean appendTo(List<BlbPair> vciBlbpList, BaseBand bb, SubBand sb) {

        String key = makeKeyFor(bb, sb);
        boolean appended = false;
        if (key != null) {
            List<BlbPair> blbpsOfSb = vciBlbps.get(key);
            if ((blbpsOfSb != null) && !blbpsOfSb.isEmpty()) {
                // The list receives the BlbPair objects held in the map itself, not copies.
                vciBlbpList.addAll(blbpsOfSb);
                appended = true;
            }
        }
        return appended;

    }



    ////////////////////////////////////////////////////////////////
    ////
    ////     M E S S A G E   S U P P O R T   M E T H O D S
    ////
    ////////////////////////////////////////////////////////////////
    ////
    ////     The following section contains what is basically the
    ////     WIDAR presence in Messaging
    ////
    ////////////////////////////////////////////////////////////////


    /**
     * <p>Stores zero, one, or more messages in a User-friendly way indicating
     * any details about failures to assign the desired number of BlBPs to all
     * of the subbands.</p>
     *
     * <p>This method should only be called at the end of assignment.</p>
     */
    private void addMessagesIfNotSatisfied() {

        // see if there are any subbands that did not reach their desired BlBP
        // count
        int bbMax = Math.min(BB_MAX_COUNT, basebands.size());
        for (int bbIndex = 0; bbIndex < bbMax; bbIndex++) {
            for (int filterId = 0; filterId < FILTER_COUNT; filterId++) {
                WidarSubband sb = filterBanks[bbIndex][filterId];
                // Requested and assigned counts are compared per subband from the grid, not from
                // the outstanding counts.
                if ((sb != null) && (sb.getBlbpCount() != getBlbpCountAssigned(sb))) {
                    StringBuilder m = new StringBuilder();
                    m.append("For subband ").append(sb.getBaseband().getName());
                    m.append(':').append(sb.getSbId());
                    m.append(" you requested ").append(sb.getBlbpCount());
                    m.append(" BlBPs, but the number assigned was ").append(getBlbpCountAssigned(sb));
                    m.append('.');
                    messages.add(m.toString());
                }
            }
        }

        // see if we made our total assignment count
        if (getBlbpCountRequestedButUnassigned() > 0) {
            StringBuilder m = new StringBuilder();
            m.append("The requested number of BlBPs was ").append(getBlbpCountRequested());
            m.append(", but the number assigned was only ").append(getBlbpCountAssigned());
            m.append(".");
            m.append(" This may be due to a flaw in the allocation algorithm, ");
            m.append("or because there is no legal allocation that can satisfy your request.");
            m.append("  Previous messages might shed some light on the situation.");
            messages.add(m.toString());
        }

    }


    /**
     * <p>Returns as a shiny new copy of the list of messages generated during
     * assignment of subbands to boards to SBOIDs to BlBPs.</p>
     *
     * @return a list of messages.
     */
    public List<String> getMessages() {

        return 
            new ArrayList<>(messages);

    }





    ////////////////////////////////////////////////////////////////
    ////
    ////     I N T E R N A L   S T A T E   S U P P O R T   M E T H O D S 
    ////     F O R   D E B U G G I N G
    ////
    ////////////////////////////////////////////////////////////////


    /**
     * <p>Does nothing.</p>
     *
     */
    public void printGrid() {

    }


    /**
     * <p>Returns the BlBP Grid as a series of lines in a multi-line String,
     * suitable for presentation in a non-JavaScript environment and
     * consistent with the Sudoko-like assignment aspect of the BlBP Grid.</p>
     *
     * @return the text of the BlBP grid.
     */
    StringBuilder blbpGridToText() {

        StringBuilder b = new StringBuilder();
        int     cellContentLen = 6;
        int     tableWidth     = 41;
        int     rowLeader      = 2;

        // from top to bottom
        addTitle       (b, "BASELINE BOARD PAIRS", rowLeader, tableWidth);
        addHeaderRow   (b, rowLeader, cellContentLen  );
        addGridLineExterior(b, rowLeader, tableWidth);
        for (int quad = 1; quad <= QUAD_COUNT; quad++) {
            b.append('Q').append(quad).append('|');
            for (int blbpId = 0; blbpId < BLBP_ID_COUNT; blbpId++) {
                addCellContent(
                  b, blbpArray, quad-1, blbpId, cellContentLen, true
                );
            }
            b.append(EOL);
            if (quad < QUAD_COUNT)
                addGridLineInterior(
                    b, rowLeader, cellContentLen, BLBP_ID_COUNT
                );
        }
        addGridLineExterior(b, rowLeader, tableWidth);
        addTitle       (b, "(cell contents bbA-slash-bbB-colon-subband-ID)", rowLeader, tableWidth);

        return b;

    }


    /**
     * <p>Returns a text represetnation of the {@link #stnBdOutputs}.</p>
     *
     * @return the string so returned.
     */
    StringBuilder stationBoardOutputGridToText() {

        StringBuilder b = new StringBuilder();
        int     cellContentLen = 4;
        int     tableWidth     = 81;
        int     rowLeader      = 5;

        addTitle                (b, "STATION BOARD OUTPUTS", rowLeader, tableWidth);
        addHeaderRow            (b, rowLeader, cellContentLen);
        addGridLineExterior     (b, rowLeader, tableWidth);
        int bbMax = Math.min(BB_MAX_COUNT, basebands.size());
        for (int bbIndex = 0; bbIndex < bbMax; bbIndex++){
            PhonyBaseband pbb = basebands.get(bbIndex);
            b.append(pbb.bb.getName()).append('|');
            for (int sboid = 0; sboid < SBOID_COUNT; sboid++) {
                addCellContent(
                  b, stnBdOutputs, bbIndex, sboid, cellContentLen, false
                );
            }
            b.append(pbb.bb.getWidarBbIdText(pbb.isPrimary)).append(EOL);
            if (bbIndex < (bbMax - 1))
                addGridLineInterior(b, rowLeader, cellContentLen, SBOID_COUNT);
        }
        addGridLineExterior     (b, rowLeader, tableWidth);
        addTitle                (b, "(cell contents are subband IDs)", rowLeader, tableWidth);

        return b;

    }


    /**
     * <p>Writes out the appropriate cell info to the StringBuilder, roughly
     * centered in the cell.  Odd padding goes to the right side in the long
     * form and to the left side otherwise.</p>
     *
     * @param buff the StringBuilder for which the content will be added.
     *
     * @param sbArray one of the grids to print out.
     *
     * @param row Y-dimension of the grid.
     *
     * @param col X-dimension of the grid.
     *
     * @param cellWidth width of the cell.
     *
     * @param longForm Whether to put the baseband prefix on the ID.
     */
    private void addCellContent(
        StringBuilder buff,
        WidarSubband[][] sbArray, 
        int       row, 
        int       col, 
        int       cellWidth, 
        boolean   longForm
    ){
        int padding = cellWidth;
        WidarSubband sb = sbArray[row][col];
        if (sb != null) {
            String  content = ""+sb.getSbId();
            if (longForm) {
                content = getWidarBbIdText(sb)+':'+content;
            }
            padding = padding - content.length();
            // The leftover padding is split, with the odd space going left in the short form and
            // right in the long form. For example, width 4 and content "3" give 2 spaces left and
            // 1 right, while width 6 and a 3-character long form give 1 left and 2 right.
            padding = (padding / 2) + (longForm ? 0 : (padding % 2));
            pad(buff, padding);
            buff.append(content);
            padding = cellWidth - content.length() - padding;
        }
        pad(buff, padding);
        buff.append('|');
    }


    /**
     * <p>Writes out the specified number of spaces into the StringBuilder.</p>
     *
     * @param buff the builder to write into.
     *
     * @param count how many instances of the space character to add to the StringBuilder.
     */
    private static void pad(StringBuilder buff, int count){
        for (int p = 1; p <= count; p++)
            buff.append(' ');
    }


    /**
     * <p>Adds a mildly centered block title to the StringBuilder.</p>
     *
     * @param buff the StringBuilder to add to.
     *
     * @param title the title to add.
     *
     * @param leader the number of spaces at the beginning of each line to skip.
     *
     * @param tableWidth how wide the table is.
     */
    private static void addTitle(StringBuilder buff, String title, int leader, int tableWidth){
        pad(buff, leader);
        int contentLength  = title.length();
        int totalPadding = tableWidth - contentLength;
        // An odd total padding puts the extra space on the left.
        int padding      = (totalPadding / 2 + (totalPadding % 2));
        pad(buff, padding);
        buff.append(title);
        pad(buff, totalPadding - padding);
        buff.append(EOL);
    }


    /**
     * <p>Adds the top row consisting of cell headers of 0 thru 15.</p>
     *
     * @param buff the StringBuilder to add to.
     *
     * @param leader the number of spaces at the beginning of each line to skip.
     *
     * @param cellWidth the number of spaces for each cell's headings.
     */
    private static void addHeaderRow(StringBuilder buff, int leader, int cellWidth){
        pad(buff, leader+1);
        for (int cell = 0; cell < BLBP_ID_COUNT; cell++){
            int contentLength = (cell < 10) ? 1 : 2;
            int totalPadding  = cellWidth - contentLength;
            int padding       = (totalPadding / 2 + (totalPadding % 2));
            pad(buff, padding);
            buff.append(cell);
            // The extra space stands in for the '|' between cells. The header always has
            // BLBP_ID_COUNT cells, which also matches SBOID_COUNT.
            pad(buff, (totalPadding - padding) + 1);
        }
        buff.append(EOL);
    }


    /**
     * <p>Adds a simple line for the main grid body.</p>
     *
     * @param buff the StringBuilder to use to add to.
     *
     * @param leader how many spaces to add to the beginning of the line for
     *               padding.
     *
     * @param lineLen the length of the line.
     */
    private static void addGridLineExterior(StringBuilder buff, int leader, int lineLen){
        pad(buff, leader);
        for (int c = 1; c <= lineLen; c++)
            buff.append('-');
        buff.append(EOL);
    }


    /**
     * <p>Adds a row separator of dashes for the interior rows-of-cells of the
     * grid.</p>
     *
     * @param buff the StringBuilder to use to add to.
     *
     * @param leader how many spaces to add to the beginning of the line for
     *               padding.
     *
     * @param cellWidth how wide each cell should be.
     * 
     * @param cellCount how many cells are in the row (after the Q-or-S).
     */
    private static void addGridLineInterior(StringBuilder buff, int leader, int cellWidth, int cellCount){
        pad(buff, leader);
        for (int cell = 0; cell < cellCount; cell++){
            buff.append('|');
            for (int c = 0; c < cellWidth; c++)
              buff.append('-');
        }
        buff.append('|').append(EOL);
    }


    private String getWidarBbIdText(WidarSubband sb) {

        String text = "";
        if (sb != null) {
            WidarBaseband wbb = sb.getBaseband();
            for (PhonyBaseband pbb : basebands) {
                if (pbb.bb == wbb) {
                    // The subband is matched by identity against the phony entry that holds it. An
                    // empty string is returned when no entry holds it.
                    if (pbb.subbands.contains(sb)) {
                        for (WidarSubband pbbSb : pbb.subbands) {
                            if (pbbSb == sb) {
                                text = wbb.getWidarBbIdText(pbb.isPrimary);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return text;

    }


    /**
     * <p>Creates a copy of the assignments, intended to be used to provide a
     * result set based on more than one initial result set.</p>
     *
     * @return a copy of the current result set.
     */
    BlbpAssignments cloneResult() {

        // clone easy ones
        BlbpAssignments copy = null;
            // With a null pool the constructor only builds blank grids, so fields are filled in
            // below from this object.
            copy = new BlbpAssignments(null);

        // do clone of things with values that need cloning
        Map<String,List<BlbPair>> vciBlbpsCopy =
            new HashMap<>();
        for (Map.Entry<String,List<BlbPair>> entry : vciBlbps.entrySet()) {
            List<BlbPair> val = entry.getValue();
            List<BlbPair> valCopy = new ArrayList<>();
            for (int i = 0; i < val.size(); i++) {
                // Each BlbPair is passed through VciJaxbUtil.clone into a new list for the copy.
                valCopy.add(VciJaxbUtil.clone(val.get(i)));
            }
            vciBlbpsCopy.put(entry.getKey(), valCopy);
        }
        copy.vciBlbps = vciBlbpsCopy;

        WidarSubband[][] stnBdOutputsCopy =
            new WidarSubband[stnBdOutputs.length][stnBdOutputs[0].length];
        if ((stnBdOutputs != null) && (stnBdOutputs.length > 0)) {
            for (int i = 0; i < stnBdOutputsCopy.length; i++) {
                for (int j = 0; j < stnBdOutputsCopy[i].length; j++) {
                    if (stnBdOutputs[i][j] != null) {
                        stnBdOutputsCopy[i][j] = stnBdOutputs[i][j].clone();
                    }
                }
            }
            copy.stnBdOutputs = stnBdOutputsCopy;
        }

        copy.blbpArray = this.blbpArray;

        return copy;

    }

}
