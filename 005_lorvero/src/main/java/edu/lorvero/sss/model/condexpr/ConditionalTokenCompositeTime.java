/*
 * Models a "sum of" token that caps the total hours spent executing its child scheduling blocks at
 * hrLimit. The code casts every child to ConditionalTokenSchedBlockId, and checkWellFormed rejects
 * composite children. Counting, eligibility and holds all build a chain of CountTimePair, one per
 * child in children order. Each pair holds a remaining count and an execution time. The chain
 * yields every combination of maximal per-child counts that fits a time limit, with index j of a
 * combination belonging to children.get(j). The pendings maps passed in are keyed by scheduling
 * block id and give pending execution counts.
 */
package edu.lorvero.sss.model.condexpr;

import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.ObservationPriority;
import edu.lorvero.sss.model.project.ObservationPriorityType;
import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ConditionalTokenCompositeTime class represents the
 * Conditional Partial Token (CPT) that limits the scheduler to
 * only executing, at most, x hours of the group of children
 * conditional partial tokens. 
 * 
 * Any sum_of must specify a limit hour value. Its children must
 * be individual scheduling blocks, not composites.
 * 
 * <<sum of> hr<= #hrs <sb>>
 */
public class ConditionalTokenCompositeTime extends ConditionalTokenComposite {
    /**
     * Zero means unset: isSpecified reports false for it, and checkWellFormed rejects any value at
     * or below zero.
     */
    private double hrLimit = 0;
    
    public final static String HOUR_ABBREV = "hr";
    public final static String HOUR = "hour";
    
    private static final Logger LOG = LoggerFactory.getLogger(ConditionalParser.class);
    
    public ConditionalTokenCompositeTime() {
        super(ConditionalOperator.SUM_OF.getSymbol());
    }
    
    /**
     * Copy constructor for a given composite PT.
     */
    public ConditionalTokenCompositeTime(ConditionalTokenComposite comp) {
        // this() sets the SUM_OF symbol. The children list is shared with comp, not copied.
        this();
        this.children = comp.children;
    }
    
    /**
     * Appends the limit suffix; a limit of 4.5 gives "<=4.5 hr".
     */
    private void appendEquals(StringBuilder builder) {
        builder.append("<");
        builder.append("=");
        builder.append(hrLimit);
        builder.append(" ");
        builder.append(HOUR_ABBREV);
    }

    @Override
    public Optional<ConditionalMessage> checkWellFormed(ProgramBlock progBlock) {
        // Each check runs only while no message has been produced yet, so the first failure wins.
        // The composite-child check must come before the execution-time check, because that later
        // check casts every child to ConditionalTokenSchedBlockId.
        Optional<ConditionalMessage> errorMsg = super.checkWellFormed(progBlock);
        if( (!errorMsg.isPresent()) && (hrLimit <= 0) ) {
            ConditionalMessage msg = new ConditionalMessage("The hour limit must be positive:  " + hrLimit);
            errorMsg = Optional.of(msg);
        }
        if( !errorMsg.isPresent() ) {
            List<ConditionalTokenComposite> compChilds = new ArrayList<>();
            children.stream().filter(child -> child.isComposite())
                             .forEach(child -> compChilds.add((ConditionalTokenComposite) child));
            if( !compChilds.isEmpty() ) {
                // Only the last composite child found is named in the message.
                ConditionalMessage msg = 
                        new ConditionalMessage("Time constraints can only involve individual scheduling" +
                                               " blocks, not:" + compChilds.get( compChilds.size() - 1 ).toString() );
                errorMsg = Optional.of(msg);
            }
        }
        if( !errorMsg.isPresent() ) {
            // If the limit is below the shortest child execution, no child can ever run. For
            // example, children of 1.5 and 2 hrs with a limit of 1 produce "must be at least: 1.5
            // hrs."
            OptionalDouble minExeTime = children.stream().mapToDouble(child -> 
                                            ((ConditionalTokenSchedBlockId) child).getExecutionTime(progBlock) ).min();
            if( minExeTime.isPresent() ) {
                if( hrLimit < minExeTime.getAsDouble() ) {
                    ConditionalMessage msg = 
                            new ConditionalMessage("The time limit must be at least: " + minExeTime.getAsDouble() + " hrs.");
                    errorMsg = Optional.of(msg);
                }
            }
        }
        if( !errorMsg.isPresent() ) {
            // The allocation is converted from solar to sidereal time before comparing. A limit
            // may exceed it by up to one minute (about 0.0167 hr). With 10 allocated hours, 10.01
            // passes and 10.02 gives a WARN-level message rather than an error.
            TimeDuration alloc = LocalSiderealTime.solarToSidereal(progBlock.getTimeAllocated());
            double hoursTot = alloc.toUnits(TimeUnits.HOUR).doubleValue();
            if( hoursTot > 0 ) {
                double buffer = 1./60.0; // 1 min as hours
                double limit = hoursTot + buffer;
                if( (hrLimit > limit ) && (hoursTot > 0/*yes intend to test twice*/) ) {
                    StringUtil sUtil = StringUtil.getInstance();
                    String valStr = sUtil.formatNoScientificNotation( alloc.toUnits(TimeUnits.HOUR), 2, 2);
                    ConditionalMessage msg = 
                            new ConditionalMessage(ConditionalMessageLevel.WARN,
                                                   "The time limit cannot exceed: " + valStr + " hrs." );
                    errorMsg = Optional.of(msg);
                }
            }
        }

        return errorMsg;
    }

    @Override
    public int getAuthorizedCount(ProgramBlock progBlock) {
        // Passing true makes each child's count its authorized count minus its executions. The
        // result is the largest total over all combinations; for example, combinations [2,0] and
        // [1,2] give 3. With no combinations it gives 0.
        List<List<Integer>> maxCounts = getMaximizedCounts(progBlock, true);

        int authCount = 0;
        OptionalInt authCountOpt = maxCounts.stream().mapToInt(l -> l.stream()
                                            .mapToInt( intObj -> intObj.intValue() ).sum() ).max();
        if( authCountOpt.isPresent() ) {
           authCount = authCountOpt.getAsInt();
        }

        return authCount;
    }
    
    /**
     * The eligible blocks that can still be observed within the remaining time,
     * ordered by their weighted observation priority.
     */
    @Override
    public List<Long> getEligibleBlocks(Map<Long, Integer> pendings, ProgramBlock progBlock, 
                                        Map<ObservationPriorityType,Double> weights) {
        List<Long> remainingBlocks = new ArrayList<>();
        // Time already spent by executions and pendings is subtracted from the limit. When nothing
        // remains, no block is collected and an empty list is returned.
        double timeUsed = this.getTotalTimeUsed(pendings, progBlock);
        double timeAvailable = hrLimit - timeUsed;
        if( timeAvailable > 0 ) {
            // Child j is eligible when any combination that fits the remaining time gives it a
            // positive count. Only the first block from that child's own eligible list is taken,
            // and duplicates are skipped.
            List<List<Integer>> maxCounts = getMaximizedCounts(progBlock, timeAvailable, true);
            for( int i = 0; i < maxCounts.size(); i++ ) {
                List<Integer> maxCount = maxCounts.get(i);
    
                for( int j = 0; j < maxCount.size(); j++ ) {
                    int mCount = maxCount.get(j);
                    // Only consider children that can still be executed.
                    if( mCount > 0 ) {
                        List<Long> childBlocks = children.get(j).getEligibleBlocks(pendings, progBlock, weights);
                        if( (childBlocks != null) && (!childBlocks.isEmpty()) ) {
                            Long blockId = childBlocks.get(0);
                            if( !remainingBlocks.contains(blockId) ) {
                                remainingBlocks.add(blockId);
                            }
                        }
                    }
                }
            }
        }
        // Collections.sort below reorders, in place, the list this call returns.
        List<SchedulingBlock> sbs = progBlock.getSchedulingBlocks();

        // Orders scheduling blocks by their weighted observation priority
        class SbSorter implements Comparator<SchedulingBlock> {
            private final Map<ObservationPriorityType,Double> weights;

            public SbSorter(Map<ObservationPriorityType,Double> weights) {
                this.weights = weights;
            }

            @Override
            public int compare(SchedulingBlock sb1, SchedulingBlock sb2) {
                int result = 0;
                // With null or empty weights every pair compares equal. Because the sort is
                // stable, the original order is kept. Null blocks sort first, and otherwise lower
                // weighted values come first.
                if( (this.weights != null) && (!this.weights.isEmpty()) ) {
                    if( (sb1 == null) && (sb2 != null) ) {
                        result = -1;
                    }
                    else if( (sb1 != null) && (sb2 == null) ) {
                        result = 1;
                    }
                    else if( (sb1 != null) && (sb2 != null) ) {
                        List<ObservationPriority> priorities1 = sb1.getObservationPriorities(this.weights);
                        List<ObservationPriority> priorities2 = sb2.getObservationPriorities(this.weights);
                        Double priority1 = ObservationPriority.getWeightedValue(priorities1);
                        Double priority2 = ObservationPriority.getWeightedValue(priorities2);
                        result = priority1.compareTo(priority2);
                    }
                }
                return result;
            }
        }
        Collections.sort( sbs, new SbSorter(weights) );
        
        List<Long> sortedBlocks = new ArrayList<>();
        // The output follows the sorted block order, filtered down to the ids collected above.
        sbs.stream().map(sb -> sb.getId())
                    .filter( sbId -> remainingBlocks.contains(sbId) )
                    .forEachOrdered(sbId -> sortedBlocks.add(sbId) );

        return sortedBlocks;
    }

    /** 
     * More rigorous than ConditionalTokenComposite's because the allowed number of 
     * executions is set by the hour limit.
     */
    @Override
    public List<Long> getHoldList(Map<Long, Integer> pendings, ProgramBlock progBlock) {
        // Returns the blocks to hold back. When the whole token is completed, every child's
        // eligible blocks are held.
        List<Long> holdList = new ArrayList<>();
        
        // Child SB eligibility is based on 2 scenarios.
        // 1) All SBs are completed so results are indeterminate
        if( this.isCompleted(pendings, progBlock) ) {
            // Null weights are passed, so the children return their blocks without priority
            // ordering.
            children.stream().forEach(c -> holdList.addAll( c.getEligibleBlocks(pendings, progBlock, null) ) );
        }
        else {
            // 2) SB is a candidate to observe.
            List<List<Integer>> maxCounts = getMaximizedCounts(progBlock, false);
            List<List<Integer>> possMaxCounts = new ArrayList<>();
            /**
             * Must also include the pending values in a check, since the pending counts may exceed
             * the maximum counts.
             */
            for( int i = 0; i < maxCounts.size(); i++ ) {
                List<Integer> maxCount = maxCounts.get(i); // one per count allowed
                boolean possCount = true;
                for( int j = 0; j < maxCount.size(); j++ ) {
                    ConditionalTokenSchedBlockId child = (ConditionalTokenSchedBlockId) children.get(j);
                    // A child's pending count is looked up by its first linked scheduling block
                    // id.
                    long childId = child.getLinkedSbIds().get(0);
                    
                    int pendingCount = 0;
                    if( pendings.containsKey(childId)  ) {
                        pendingCount = pendings.get(childId);
                    }
                    // if pending count is > than the maximum, then its not relevant because it
                    // can't be part of the authorized set of solutions.
                    if( pendingCount > maxCount.get(j) ) {
                        possCount = false;
                        break;
                    }
                }
                if( possCount ) {
                    possMaxCounts.add(maxCount);
                }
            }
            // A child that is not completed is held only when no surviving combination gives it a
            // positive count. For example, with combinations [1,0] and [0,1] and child 0 pending
            // once, [0,1] is dropped, and child 1 is held.
            for( int j = 0; j < children.size(); j++ ) {
                boolean possibleSolution = false;
                ConditionalTokenSchedBlockId childSB = (ConditionalTokenSchedBlockId) children.get(j);
                // If childSB is completed then its not eligible and adding it will prevent
                // useful computations.
                if( !childSB.isCompleted(pendings, progBlock) ) {
                    for( int i = 0; i < possMaxCounts.size(); i++ ) {
                        if( possMaxCounts.get(i).get(j) > 0 ) {
                            possibleSolution = true;
                            break;
                        }
                    }
                }
                else {
                    // SB is complete so don't call it out as a hold.
                    possibleSolution = true;
                }
                // If there is a possible solution, there is no hold
                if( !possibleSolution ) {
                    holdList.addAll( childSB.getEligibleBlocks(pendings, progBlock, null) );
                }
            }
        }

        return holdList;
    }

    public double getHourLimit() {
        return hrLimit;
    }
    
    /**
     * Gets an exhaustive list of possible maximum counts for children given the
     * time limit constraint.
     */
    private List<List<Integer>> getMaximizedCounts(ProgramBlock progBlock, boolean countExecutions) {
        // Uses the full hrLimit as the time limit.
        return getMaximizedCounts(progBlock, hrLimit, countExecutions);
    }
    
    /**
     * Gets an exhaustive list of possible maximum counts for children given the
     * time limit constraint.
     */
    private List<List<Integer>> getMaximizedCounts(ProgramBlock progBlock, double timeLimit, 
                                                   boolean countExecutions) {
        List<List<Integer>> maxIndices = new ArrayList<>();
        
        // A null root, which happens when there are no children, leads to an empty list.
        CountTimePair root = getRootChildPair(progBlock, countExecutions);
        if( root != null ) {
            // Get the main values for results 
            root.findAll(timeLimit);
            Map<List<Integer>,Double> maxIndicesMap = root.getMaxExecutionCounts();
            maxIndices = maxIndicesMap.keySet().stream().collect(Collectors.toList());
        }
        
        return maxIndices;
    }

    /**
     * Appends one pair per child in children order, which is what lines up index j of each
     * combination with children.get(j).
     */
    private CountTimePair getRootChildPair(ProgramBlock progBlock, boolean countExecutions) {
        CountTimePair root = null;
        
        for( int i = 0; i < children.size(); i++ ) {
            ConditionalTokenSchedBlockId singleChild = (ConditionalTokenSchedBlockId) children.get(i);
            int authCount = singleChild.getAuthorizedCount(progBlock);
            /**
             * If the pending count is the key to this operator, then a 
             * combination of children will develop in getMaximizeCounts().
             * This form is for a lower bound only so we won't filter out
             * any pendings.
             */
            Map<Long,Integer> pendings = new HashMap<>();
            // When countExecutions is false, the full authorized count is used. An empty pending
            // map is passed, so pendings never reduce the count here.
            int remainingCount = authCount;
            if( countExecutions ) {
                int exeCount = singleChild.getExecutionCount(pendings, progBlock);
                remainingCount = authCount - exeCount;
            }
            double exeTime = singleChild.getExecutionTime(progBlock);
            CountTimePair childPair = new CountTimePair(remainingCount, exeTime);
            if( root == null ) {
                root = childPair;
            }
            else {
                root.setNextPair(childPair);
            }
        }
        
        return root;
    }

    /**
     * Sums count times hours over the children; for example, counts 2 and 1 with times 1.5 and 3
     * give 6 hours.
     */
    private double getTotalTimeUsed(Map<Long, Integer> pendings, ProgramBlock progBlock) {
        double currentTotalTime = 0.0;
        for( int i = 0; i < children.size(); i++ ) {
            ConditionalTokenSchedBlockId child = (ConditionalTokenSchedBlockId) children.get(i);
            int childCount = child.getExecutionCount(pendings,progBlock);
            double childTime = child.getExecutionTime(progBlock);
            currentTotalTime += (childCount * childTime);
        }
        return currentTotalTime;
    }
    
    @Override
    public boolean isCompleted(Map<Long, Integer> pendings, ProgramBlock progBlock) {
        double currentTotalTime = getTotalTimeUsed(pendings,progBlock);

        boolean completed = true;
        for( int i = 0; i < children.size(); i++ ) {
            ConditionalTokenSchedBlockId child = (ConditionalTokenSchedBlockId) children.get(i);
            double exeTime = child.getExecutionTime(progBlock);
            if( exeTime + currentTotalTime <= hrLimit ) {
                completed = false;
                break;
            }
        }

        return completed;
    }

    @Override
    public boolean isSameKind(String sym) {
        // A token with a matching symbol that is already fully specified does not count as the
        // same kind, so it is not filled in further.
        boolean sameKind = super.isSameKind(sym);
        if( sameKind ) {
            sameKind = !isSpecified();
        }
        return sameKind;
    }

    @Override
    public boolean isSpecified() {
        // Requires a non-blank symbol, at least two children and a non-zero hrLimit.
        boolean specified = true;
        if( (symbol != null) && (!symbol.trim().isEmpty() ) )  {
            if( children.size() < 2  ) {
                specified = false;
            }
            else if( hrLimit == 0 ) {
                specified = false;
            }
        }
        else {
            specified = false;
        }
        return specified;
    }

    public void setHrLimit(double limit) {
        this.hrLimit = limit;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        this.appendEquals(builder);
        
        return builder.toString();
    }

    @Override
    public String toString(ProgramBlock pb, ConditionalSymbolMode resultMode) throws ConditionalParseException {
        StringBuilder builder = new StringBuilder();
        String content = super.toString(pb,resultMode);
        builder.append(content);
        this.appendEquals(builder);
        
        return builder.toString();
    }
    
    @Override
    public boolean equals(Object other) {
        // Equality is the composite comparison plus a type check; hrLimit does not enter it.
        boolean equalComp = super.equals(other);
        if( equalComp ) {
            if( !(other instanceof ConditionalTokenCompositeTime) ) {
                equalComp = false;
            }
        }
        return equalComp;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // The hash adds a fixed offset for the "<=" suffix to the composite hash, so it, like
        // equals, does not depend on hrLimit.
        hash += 37 * "<".hashCode();
        hash += 37 * "=".hashCode();
        return hash;
    }
}
