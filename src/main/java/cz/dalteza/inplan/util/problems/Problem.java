package cz.dalteza.inplan.util.problems;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.Tuple;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for messages about general problems occuring during plan generation
 * 
 */
public class Problem implements Serializable {
	/**
	 * Instances are Serializable. Changing this value makes previously serialized problems
	 * unreadable.
	 */
	private static final long serialVersionUID = -527349386380044656L;
	
	static final Logger log = LoggerFactory.getLogger(Problem.class);

	/** The Enum Level. */
	public static enum Level {
		
		/** The info. */
		INFO, 
 /** The warning. */
 WARNING, 
 /** The error. */
 ERROR, 
 /** The critical. */
 CRITICAL;
	}
	
	/** The Constant NO_SCOPE. */
	private static final String NO_SCOPE = null;
	
	/** The Constant NO_REFERENCE. */
	private static final String NO_REFERENCE = null;
	
	/** The Constant UNKNOWN_ERROR_CODE. */
	private static final String UNKNOWN_ERROR_CODE = "00000";
	
	/** Levels of the known error codes. */
	@VisibleForTesting
	static final Map<String, Level> errorCodeLevels = Maps.newHashMap();

	
	static {
		// This entry must stay. The fallback for unknown codes re-enters createProblem with this
		// code, and without it that call would recurse until the stack overflows. The order of the
		// puts does not matter, and a later put of the same key replaces the earlier value.
		errorCodeLevels.put(UNKNOWN_ERROR_CODE, Level.WARNING);
		
		errorCodeLevels.put("00100", Level.ERROR);
		errorCodeLevels.put("00200", Level.ERROR);
		errorCodeLevels.put("00300", Level.WARNING);
		errorCodeLevels.put("00400", Level.ERROR);
		errorCodeLevels.put("00500", Level.WARNING);
		errorCodeLevels.put("00800", Level.ERROR);
		errorCodeLevels.put("00900", Level.WARNING);
		errorCodeLevels.put("01000", Level.ERROR);
		errorCodeLevels.put("01100", Level.ERROR);
		errorCodeLevels.put("01200", Level.ERROR);
		errorCodeLevels.put("01300", Level.WARNING);
		errorCodeLevels.put("01400", Level.WARNING);
		errorCodeLevels.put("01500", Level.WARNING);
		errorCodeLevels.put("01600", Level.WARNING);
		errorCodeLevels.put("01700", Level.ERROR);
		errorCodeLevels.put("01800", Level.ERROR);
		errorCodeLevels.put("01900", Level.ERROR);
		
		errorCodeLevels.put("02000", Level.WARNING);
		errorCodeLevels.put("02050", Level.WARNING);
		errorCodeLevels.put("02100", Level.ERROR);
		errorCodeLevels.put("02200", Level.ERROR);
		errorCodeLevels.put("02300", Level.ERROR);
		errorCodeLevels.put("02400", Level.ERROR);
		errorCodeLevels.put("02650", Level.WARNING);
		errorCodeLevels.put("02700", Level.WARNING);
		errorCodeLevels.put("02750", Level.WARNING);
		errorCodeLevels.put("02800", Level.WARNING);
		errorCodeLevels.put("02850", Level.WARNING);
		errorCodeLevels.put("02900", Level.ERROR);
		errorCodeLevels.put("02905", Level.ERROR);
		errorCodeLevels.put("02907", Level.ERROR);
		errorCodeLevels.put("02910", Level.ERROR);
		errorCodeLevels.put("02915", Level.ERROR);
		errorCodeLevels.put("02920", Level.ERROR);
		errorCodeLevels.put("02925", Level.ERROR);
		errorCodeLevels.put("02930", Level.ERROR);
		errorCodeLevels.put("02931", Level.ERROR);
		errorCodeLevels.put("02935", Level.ERROR);
		errorCodeLevels.put("02940", Level.ERROR);
		errorCodeLevels.put("02945", Level.ERROR);
		errorCodeLevels.put("02950", Level.ERROR);
		errorCodeLevels.put("02955", Level.ERROR);
		errorCodeLevels.put("02960", Level.ERROR);
		errorCodeLevels.put("02965", Level.ERROR);
		errorCodeLevels.put("02970", Level.ERROR);
		errorCodeLevels.put("02975", Level.ERROR);
		errorCodeLevels.put("02980", Level.ERROR);
		errorCodeLevels.put("02985", Level.ERROR);
		errorCodeLevels.put("02990", Level.ERROR);
		errorCodeLevels.put("02991", Level.ERROR);
		
		errorCodeLevels.put("03000", Level.WARNING);
		errorCodeLevels.put("03050", Level.WARNING);
		errorCodeLevels.put("03100", Level.WARNING);
		errorCodeLevels.put("03150", Level.ERROR);
		errorCodeLevels.put("03200", Level.ERROR);
		errorCodeLevels.put("03250", Level.ERROR);
		errorCodeLevels.put("03300", Level.WARNING);
		errorCodeLevels.put("03325", Level.ERROR);
		errorCodeLevels.put("03350", Level.ERROR);
		errorCodeLevels.put("03400", Level.ERROR);
		errorCodeLevels.put("03450", Level.WARNING);
		errorCodeLevels.put("03500", Level.ERROR);
		errorCodeLevels.put("03550", Level.WARNING);
		errorCodeLevels.put("03600", Level.ERROR);
		errorCodeLevels.put("03650", Level.WARNING);
		errorCodeLevels.put("03700", Level.ERROR);
		errorCodeLevels.put("03750", Level.WARNING);
		errorCodeLevels.put("03800", Level.ERROR);
		errorCodeLevels.put("03850", Level.ERROR);
		errorCodeLevels.put("03900", Level.ERROR);
		errorCodeLevels.put("03925", Level.ERROR);
		errorCodeLevels.put("03950", Level.ERROR);
		
		errorCodeLevels.put("04000", Level.WARNING);
		errorCodeLevels.put("04050", Level.WARNING);
		errorCodeLevels.put("04051", Level.WARNING);
		errorCodeLevels.put("04100", Level.ERROR);
		errorCodeLevels.put("04150", Level.WARNING);
		
		errorCodeLevels.put("30050", Level.ERROR);
		errorCodeLevels.put("30100", Level.ERROR);
		errorCodeLevels.put("30150", Level.ERROR);
		errorCodeLevels.put("30200", Level.ERROR);
		errorCodeLevels.put("30250", Level.ERROR);
		errorCodeLevels.put("30300", Level.WARNING);
		errorCodeLevels.put("30330", Level.ERROR);
		errorCodeLevels.put("30350", Level.ERROR);
		errorCodeLevels.put("30400", Level.ERROR);
		errorCodeLevels.put("30450", Level.WARNING);
		errorCodeLevels.put("30500", Level.ERROR);
		errorCodeLevels.put("30550", Level.ERROR);
		errorCodeLevels.put("30600", Level.ERROR);
		errorCodeLevels.put("30650", Level.ERROR);
		errorCodeLevels.put("30700", Level.ERROR);
		errorCodeLevels.put("30750", Level.ERROR);
		errorCodeLevels.put("30800", Level.WARNING);
		errorCodeLevels.put("30825", Level.ERROR);
		errorCodeLevels.put("30850", Level.ERROR);
		errorCodeLevels.put("30900", Level.ERROR);
		errorCodeLevels.put("30950", Level.ERROR);
		errorCodeLevels.put("31000", Level.ERROR);
		errorCodeLevels.put("31050", Level.ERROR);
		errorCodeLevels.put("31100", Level.ERROR);
		
		errorCodeLevels.put("31150", Level.WARNING);
		errorCodeLevels.put("31200", Level.WARNING);
		errorCodeLevels.put("31201", Level.WARNING);
		errorCodeLevels.put("31202", Level.WARNING);
		errorCodeLevels.put("31215", Level.WARNING);
		errorCodeLevels.put("31225", Level.WARNING);
		errorCodeLevels.put("31230", Level.WARNING);
		errorCodeLevels.put("31250", Level.WARNING);
		errorCodeLevels.put("31275", Level.WARNING);
		errorCodeLevels.put("31300", Level.ERROR);
		errorCodeLevels.put("31325", Level.WARNING);
		errorCodeLevels.put("31330", Level.ERROR);
		errorCodeLevels.put("31335", Level.ERROR);
		errorCodeLevels.put("31350", Level.ERROR);
		errorCodeLevels.put("31400", Level.ERROR);
		errorCodeLevels.put("31425", Level.ERROR);
		errorCodeLevels.put("31450", Level.WARNING);
		errorCodeLevels.put("31500", Level.ERROR);
		errorCodeLevels.put("31550", Level.WARNING);
		errorCodeLevels.put("31160", Level.ERROR);
		errorCodeLevels.put("31170", Level.ERROR);
		
		errorCodeLevels.put("31600", Level.WARNING);
		errorCodeLevels.put("31601", Level.WARNING);
		errorCodeLevels.put("31602", Level.WARNING);
		errorCodeLevels.put("31603", Level.WARNING);
		errorCodeLevels.put("31604", Level.WARNING);
		errorCodeLevels.put("31605", Level.WARNING);
		errorCodeLevels.put("31606", Level.WARNING);
		errorCodeLevels.put("31607", Level.WARNING);
		errorCodeLevels.put("31608", Level.WARNING);
		errorCodeLevels.put("31609", Level.WARNING);
		errorCodeLevels.put("31610", Level.WARNING);
		errorCodeLevels.put("31611", Level.WARNING);
		errorCodeLevels.put("31612", Level.WARNING);
		errorCodeLevels.put("31613", Level.WARNING);
		errorCodeLevels.put("31614", Level.WARNING);
		errorCodeLevels.put("31615", Level.WARNING);
		errorCodeLevels.put("31616", Level.WARNING);
		errorCodeLevels.put("31617", Level.WARNING);
		
		errorCodeLevels.put("31620", Level.ERROR);
		errorCodeLevels.put("31625", Level.ERROR);
		errorCodeLevels.put("31626", Level.ERROR);
		errorCodeLevels.put("31627", Level.ERROR);
		errorCodeLevels.put("31628", Level.ERROR);
		errorCodeLevels.put("31629", Level.ERROR);
		errorCodeLevels.put("31630", Level.WARNING);
		errorCodeLevels.put("31631", Level.ERROR);
		errorCodeLevels.put("31632", Level.WARNING);
		errorCodeLevels.put("31633", Level.ERROR);
		errorCodeLevels.put("31634", Level.WARNING);
		errorCodeLevels.put("31635", Level.ERROR);
		errorCodeLevels.put("31636", Level.ERROR);
		errorCodeLevels.put("31638", Level.ERROR);
		errorCodeLevels.put("31639", Level.ERROR);
		errorCodeLevels.put("31640", Level.WARNING);
		errorCodeLevels.put("31650", Level.ERROR);
		
		errorCodeLevels.put("31700", Level.ERROR);
		errorCodeLevels.put("31710", Level.ERROR);
		errorCodeLevels.put("31720", Level.WARNING);
		errorCodeLevels.put("31750", Level.ERROR);
		errorCodeLevels.put("31800", Level.ERROR);
		errorCodeLevels.put("31850", Level.ERROR);
		
		errorCodeLevels.put("31860", Level.WARNING);
		errorCodeLevels.put("31870", Level.ERROR);
		errorCodeLevels.put("31870", Level.ERROR);
		errorCodeLevels.put("31900", Level.ERROR);
		errorCodeLevels.put("31950", Level.ERROR);
		
		errorCodeLevels.put("32000", Level.ERROR);
		errorCodeLevels.put("32025", Level.ERROR);
		errorCodeLevels.put("32030", Level.ERROR);
		errorCodeLevels.put("32050", Level.ERROR);
		
		errorCodeLevels.put("32100", Level.WARNING);
		errorCodeLevels.put("32150", Level.WARNING);
		errorCodeLevels.put("32200", Level.ERROR);
		errorCodeLevels.put("32250", Level.ERROR);
		errorCodeLevels.put("32251", Level.ERROR);
		
		errorCodeLevels.put("33001", Level.ERROR);
		errorCodeLevels.put("33002", Level.ERROR);
		errorCodeLevels.put("33003", Level.ERROR);
		errorCodeLevels.put("33050", Level.WARNING);

		errorCodeLevels.put("34000", Level.WARNING);

		errorCodeLevels.put("70000", Level.ERROR);
		errorCodeLevels.put("70050", Level.ERROR);
		errorCodeLevels.put("70100", Level.ERROR);
		errorCodeLevels.put("70150", Level.WARNING);
		errorCodeLevels.put("70200", Level.WARNING);
		errorCodeLevels.put("70250", Level.WARNING);
		errorCodeLevels.put("70300", Level.ERROR);
		errorCodeLevels.put("70350", Level.WARNING);
		errorCodeLevels.put("70400", Level.WARNING);
		errorCodeLevels.put("70450", Level.CRITICAL);
		errorCodeLevels.put("70550", Level.ERROR);
		errorCodeLevels.put("70600", Level.WARNING);
	}
	
	/** The level. */
	private final Level level;
	
	/** The error code. */
	private final String errorCode;
	
	/** The scope. */
	private final String scope;
	
	/** The reference. */
	private final String reference;
	
	/** The time. */
	private final long time;

	/** The associated entities. */
	private final List<Tuple<String, String>> associatedEntities;

	/**
	 * Instantiates a new problem.
	 *
	 * @param level
	 *            the level
	 * @param errorCode
	 *            the error code
	 * @param scope
	 *            the scope
	 * @param reference
	 *            the reference
	 * @param time
	 *            the time
	 * @param associatedEntities
	 *            the associated entities
	 */
	public Problem(Level level, String errorCode, String scope, String reference, long time,
			List<Tuple<String, String>> associatedEntities) {
		// The list is stored as passed, not copied, so later changes by the caller show in
		// getMessage.
		this.level = level;
		this.errorCode = errorCode;
		this.scope = scope;
		this.reference = reference;
		this.time = time;
		this.associatedEntities = associatedEntities;
	}

	/**
	 * Instantiates a new problem.
	 *
	 * @param level
	 *            the level
	 * @param message
	 *            the message
	 */
	public Problem(Level level, String message) {
		this.level = level;
		this.errorCode = UNKNOWN_ERROR_CODE;
		this.scope = NO_SCOPE;
		this.reference = NO_REFERENCE;
		// This is the current time in epoch milliseconds.
		this.time = Calendar.getInstance().getTimeInMillis();
		this.associatedEntities = Lists.newArrayListWithCapacity(1);
		// The raw message becomes argument 0 of the "problems.00000" text. It has no type tag.
		this.associatedEntities.add(Tuple.create(message, (String)null));
	}

	/**
	 * Creates the error problem.
	 * This method is general and creates problem with errorCode "00000"
	 *
	 * @param message
	 *            the message
	 * @return the problem
	 * @deprecated Instead use {@link #createProblem(String, String, String, boolean, Object...)}
	 */
	@Deprecated
	public static Problem error(String message) {
		// The level is set directly and the table is bypassed. Code "00000" is listed as WARNING,
		// but this problem is ERROR.
		return new Problem(Level.ERROR, message);
	}

	/**
	 * Creates the warning problem.
	 *
	 * @param message
	 *            the message with errorCode "00000"
	 * @return the problem
	 * @deprecated Instead use {@link #createProblem(String, String, String, boolean, Object...)}
	 */
	@Deprecated
	public static Problem warning(String message) {
		// The level is set directly, and the table is not consulted.
		return new Problem(Level.WARNING, message);
	}
	
	/**
	 * Creates the problem.
	 * 
	 * new version with errorCodes and parameters localized via localization parameters
	 *
	 * @param errorCode
	 *            the error code
	 * @param args
	 *            the args (optional)
	 * @param scope
	 *            the scope (optional)
	 * @param reference
	 *            the reference (optional)
	 * @param nullAuto
	 *            if null scope and reference will be replaced with the type and the value of the first argument
	 * @return the problem
	 */
	public static Problem createProblem(String errorCode, @Nullable String scope, @Nullable String reference, boolean nullAuto, Object... args) {
		Level l;

		// The level comes only from this table. An unlisted code, including null, never throws
		// here. It is logged and turned into a "00000" problem that lists its arguments.
		if ((l = errorCodeLevels.get(errorCode)) != null) {
			// There is one entity per argument, in argument order. Each first component is the
			// value substituted into the localized message at the same index.
			List<Tuple<String, String>> associatedEntities = Lists.newArrayListWithCapacity(args.length);

			for (Object arg : args) {
				// A null argument still adds an entry, so later arguments keep their index as
				// message parameters.
				if (arg == null) {
					associatedEntities.add(Tuple.create((String)null, (String)null));
				} else if (arg instanceof GeneralizedOrderRequest) {
					// The first matching branch wins. Reordering these checks changes the tag only
					// for an object that is an instance of more than one listed type.
					GeneralizedOrderRequest gor = (GeneralizedOrderRequest) arg;
					associatedEntities.add(Tuple.create(gor.getId(), "gor"));
				} else if (arg instanceof CustomerRequest) {
					CustomerRequest cr = (CustomerRequest) arg;
					associatedEntities.add(Tuple.create(cr.getId(), "cr"));
				} else if (arg instanceof SupplyRequest) {
					SupplyRequest sr = (SupplyRequest) arg;
					associatedEntities.add(Tuple.create(sr.getId(), "sr"));
				} else if (arg instanceof Workplace) {
					Workplace workplace = (Workplace) arg;
					associatedEntities.add(Tuple.create(workplace.getName(), "workplace"));
				} else if (arg instanceof Product) {
					Product product = (Product) arg;
					associatedEntities.add(Tuple.create(product.getName(), "product"));
				} else if (arg instanceof Material) {
					Material material = (Material) arg;
					associatedEntities.add(Tuple.create(material.getName(), "material"));
				} else if (arg instanceof Action) {
					Action action = (Action) arg;
					associatedEntities.add(Tuple.create(action.getName(), "action"));
				} else {
					// Any other object is kept as its toString() text with no type tag.
					associatedEntities.add(Tuple.create(arg.toString(), (String)null));
				}
			}

			// With no arguments nothing can be derived, so nullAuto has no effect and scope and
			// reference are kept as passed.
			if (associatedEntities.isEmpty()) {
				return new Problem(l, errorCode, scope, reference, Calendar.getInstance().getTimeInMillis(), associatedEntities);
			}
			else if (associatedEntities.get(0).getSecond() == null) {
				// The first argument is a plain value or null, so there is no type tag. Only the
				// reference is filled from it, and the scope is left as given. A null first
				// argument leaves the reference null.
				return new Problem(l, errorCode, scope, reference == null && nullAuto ? associatedEntities.get(0).getFirst() : reference, Calendar.getInstance().getTimeInMillis(),
						associatedEntities);
			} else {
				// The first argument is one of the recognised entity types, so with nullAuto its
				// type tag fills a null scope and its id or name fills a null reference. Example:
				// createProblem2("31600", product named "P1") gives scope "product" and reference
				// "P1".
				return new Problem(l, errorCode, scope == null && nullAuto ? associatedEntities.get(0).getSecond() : scope, reference == null && nullAuto ? associatedEntities.get(0).getFirst() : reference,
						Calendar.getInstance().getTimeInMillis(), associatedEntities);
			}
			
		} else {
			// This is logged on this class's logger, not on the logger the caller may pass to
			// createLogAdd.
			log.error("Error code \"{}\" is not a valid error code.", errorCode);
			StringBuilder sb = new StringBuilder();
			sb.append("Arguments: ");

			// This flag puts the separator only between arguments. Example: args ("a", null, 3)
			// give "Arguments: a, null, 3".
			boolean f = true;

			for (Object arg : args) {
				if (!f) {
					sb.append(", ");
				} else {
					f = false;
				}
				sb.append(arg);
			}

			// Recursion ends after one level because "00000" is in the table, so this call always
			// takes the first branch. The joined argument string becomes the single message
			// argument. Because it is a plain string, its second component is null, and with
			// nullAuto false the scope and reference stay exactly as the caller passed them.
			return createProblem(UNKNOWN_ERROR_CODE, scope, reference, false, sb.toString());
		}
	}

	/**
	 * Creates the problem.
	 * 
	 * new version with errorCodes and parameters localized via localization parameters
	 *
	 * @param errorCode
	 *            the error code
	 * @return the problem
	 */
	public static Problem createProblem2(String errorCode, Object... args) {
		// Scope and reference are always derived from the first argument when it allows it. See
		// createProblem.
		return createProblem(errorCode, null, null, true, args);
	}

	/**
	 * Gets the level.
	 *
	 * @return the level
	 */
	public Level getLevel() {
		return level;
	}
	/**
	 * Gets the error code.
	 *
	 * @return the error code
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Gets the scope.
	 *
	 * @return the scope
	 */
	public String getScope() {
		return scope;
	}
	
	/**
	 * Gets the reference.
	 *
	 * @return the reference
	 */
	public String getReference() {
		return reference;
	}
	
	/**
	 * Gets the message.
	 *
	 * @return if associatedEntity list is empty basic localized message corresponding to error code else localised message with parameters substitution in case of errors using errorCode
	 */
	public String getMessage() {
		/*
		 * return string with problem message localized in set Locale
		 */
		String[] strings;

		// Only the first component of each entity is passed. The type tags are dropped.
		strings = new String[associatedEntities.size()];
		
		for (int i = 0; i < associatedEntities.size(); i++) {
			strings[i] = associatedEntities.get(i).getFirst();
		}
		
		// The key is built from the code. Example: code "31600" reads "problems.31600".
		return Localizer.getString("problems." + errorCode, (Object[])strings);
	}
	
	/**
	 * Gets the time.
	 *
	 * @return the time
	 */
	public long getTime() {
		return time;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Scope and reference print as "null" when unset. The labels and the message are localized
		// again on every call.
		return time + ": " + level + "-" + errorCode + ": [" + Localizer.getString("problems.scope") + ": " + scope
				+ "; " + Localizer.getString("problems.reference") + ": " + reference + "] " + getMessage();
	}

	/**
	 * Log problem.
	 *
	 * @param log
	 *            the log
	 */
	public void logProblem(Logger log) {
		String logString;

		// Problems with code "00000" are logged as the bare message, without the code, level,
		// scope and reference header.
		if (UNKNOWN_ERROR_CODE.equals(errorCode)) {
			logString = getMessage();
		} else {
			logString =
				"Problem " + errorCode + "(" + level + "): [" + Localizer.getString("problems.scope") + ": "
					+ scope + "; " + Localizer.getString("problems.reference") + ": "
					+ reference + "] " + getMessage();
		}

		// CRITICAL, and any level not named here, are logged at error.
		switch (level) {
		case INFO:
			log.info(logString);
			break;
		case WARNING:
			log.warn(logString);
			break;
		case ERROR:
		case CRITICAL:
		default:
			log.error(logString);
			break;
		}
	}

	/**
	 * Converts Iterable <string> to Iterable <Problem>.
	 *
	 * @param problemStrs
	 *            the problem strs
	 * @return the iterable
	 */
	public static Iterable<Problem> asWarnings(Iterable<String> problemStrs) {
		// The result is a lazy view. Every iteration calls the function again, making new Problem
		// instances with new timestamps.
		return Iterables.transform(problemStrs, new Function<String, Problem>() {
			@Override
			public Problem apply(String input) {
				// Each string becomes a "00000" problem at WARNING level.
				return Problem.warning(input);
			}
		});
	}

	/**
	 * Returns new list pre-initialized for problems.
	 * 
	 * @return the list
	 */
	public static List<Problem> createList() {
		// 30 is only the initial capacity. The list grows as needed.
		return Lists.newArrayListWithCapacity(30);
	}

	/**
	 * Creates the log add - problem.
	 *
	 * @param log
	 *            the log
	 * @param collection
	 *            the collection
	 * @param errorCode
	 *            the error code
	 * @param scope
	 *            the scope
	 * @param reference
	 *            the reference
	 * @param nullAuto
	 *            the null auto
	 * @param args
	 *            the args
	 */
	public static void createLogAdd(Logger log, Collection<Problem> collection, String errorCode, @Nullable String scope, @Nullable String reference, boolean nullAuto,
			Object... args) {
		Problem prob = createProblem(errorCode, scope, reference, nullAuto, args);

		// The problem is logged before it is added. If logging throws, the collection is left
		// unchanged.
		prob.logProblem(log);
		collection.add(prob);
	}

	/**
	 * Creates the log add - problem.
	 * 
	 * new version with errorCodes and parameters localized via localization parameters
	 *
	 * @param log
	 *            the log
	 * @param collection
	 *            the collection
	 * @param errorCode
	 *            the error code
	 * @param args
	 *            the args
	 */
	public static void create2LogAdd(Logger log, Collection<Problem> collection, String errorCode, Object... args) {
		Problem prob = createProblem2(errorCode, args);

		// The problem is logged before it is added. If logging throws, the collection is left
		// unchanged.
		prob.logProblem(log);
		collection.add(prob);
	}
}
