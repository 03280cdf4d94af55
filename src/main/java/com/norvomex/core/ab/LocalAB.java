/*
 * Assigns this device to A/B experiment variants from the bundled ab_test_config.json and passes
 * the resulting configuration to IvyABManager. initWithContext loads the asset and its optional
 * debug block. processAB then loads the stored hit history, builds the traffic tree, migrates
 * legacy entries, and either allocates by hashing the role id or, when a forced marker is stored,
 * replays forced variants. Hits become default values, per-key variant values, a hit summary
 * string and tracking events, and the history is rewritten so later launches keep the same
 * branches. activateVariant overwrites the history with a forced set and reruns initialisation.
 */
package com.norvomex.core.ab;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.BrotliDecompressor;
import com.norvomex.base.util.CheckConfigHelper;
import com.norvomex.base.util.Util;
import com.norvomex.remote.EncryptUtil;
import com.norvomex.track.IvyTrack;
import com.norvomex.track.property.AndroidVersionUtils;
import com.norvomex.track.property.DeviceUtil;
import com.norvomex.track.property.TimeUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the three fields below are shared by every call into this class.
 */
public class LocalAB {
    /**
     * Optional "debug" object from the config, set by initWithContext before processAB runs. It
     * can force a domain_group or domain during allocation, and its keys override user attributes.
     * It is null when the config has no debug block, and then every debug lookup returns an empty
     * string.
     */
    private static JSONObject debugConfig = null;

    /**
     * User attributes that experiment rules and default-data rules are matched against. userInfo
     * adds or overwrites entries but never removes them, so an attribute seen once stays until the
     * process ends.
     */
    private static HashMap<String, Object> userInfoCache = new HashMap<>();

    /**
     * Set true by initWithContext when less than a day has passed since the stored first-time
     * value. Nothing here resets it, so once true it stays true for the process and makes
     * is_new_user "1".
     */
    private static boolean isNewUserSession = false;

    private static final String TAG = "AB_LocalAB";

    // ==========================================
    // 1. AB History 管理类
    // ==========================================
    public static class ABHistory {
        /**
         * Keeps the persisted set of branches a user has entered, stored as a JSON array of
         * strings in LocalStorage. Entries take several forms: legacy bare ids, typed node keys
         * such as "__ab_node__:domain:d1", variant keys such as "__ab_variant__:e1:v1", the
         * forced-mode marker and forced variant keys. The public methods only delegate to the
         * private ones below.
         */
        private static final String STORAGE_KEY = "sdk_ab_history";
        private static final String NODE_PREFIX = "__ab_node__:";
        private static final String VARIANT_PREFIX = "__ab_variant__:";
        /**
         * In-memory flag meaning the set holds typed entries. load adds it when any typed entry is
         * read and save strips it, so it is never stored. Its presence stops lookups from falling
         * back to bare legacy ids.
         */
        private static final String TYPED_MARKER = "__ab_typed_history_loaded__";
        /**
         * Stored marker that switches processAB into forced mode. Unlike TYPED_MARKER it is
         * written to storage.
         */
        private static final String FORCED_VARIANT_MARKER = "__forced_variant__";
        /**
         * Prefix of per-variant forced entries, e.g. "__forced_variant_key__:e1:v1". Their
         * presence is what hasForcedVariant reports.
         */
        private static final String FORCED_VARIANT_PREFIX = "__forced_variant_key__:";

        public static Set<String> loadHistory() {
            return load();
        }

        public static void saveHistory(Set<String> history) {
            save(history);
        }

        /**
         * Must run after the tree is built and before any lookup, because it may replace the whole
         * set in place.
         */
        public static void migrateHistory(Set<String> history, ABTestAllocator.TrafficTreeContext context) {
            migrateLegacy(history, context);
        }

        public static boolean hasNode(Set<String> history, String type, String id) {
            return containsNode(history, type, id);
        }

        public static boolean hasVariant(Set<String> history, String experimentId, String variantCode) {
            return containsVariant(history, experimentId, variantCode);
        }

        public static boolean hasForcedVariant(Set<String> history) {
            return hasScopedForcedVariant(history);
        }

        public static boolean isForcedVariant(Set<String> history, String experimentId, String variantCode) {
            return containsForcedVariant(history, experimentId, variantCode);
        }

        public static boolean isForcedMode(Set<String> history) {
            return isForced(history);
        }

        public static void recordNode(Set<String> history, String type, String id) {
            addNode(history, type, id);
        }

        public static void recordVariant(Set<String> history, String experimentId, String variantCode) {
            addVariant(history, experimentId, variantCode);
        }

        public static void recordResult(HashSet<String> history, ABTestAllocator.ExperimentResult result) {
            addResult(history, result);
        }

        public static void forceVariant(Set<String> history, String experimentId, String variantCode) {
            addForcedVariant(history, experimentId, variantCode);
        }

        public static void collectDomains(Set<String> history, ABTestAllocator.TrafficTreeContext context, HashSet<String> domainCodes) {
            addDomainsFromEntries(history, context, domainCodes);
        }

        public static Set<String> createForcedSet() {
            return newForcedEntries();
        }

        /**
         * The default "[]" gives an empty set when nothing is stored. If an item fails to read,
         * the entries read before it are kept and returned.
         */
        private static Set<String> load() {
            Set<String> history = new HashSet<>();
            try {
                JSONArray array = new JSONArray(LocalStorage.Instance.decodeString(STORAGE_KEY, "[]"));

                for (int i = 0; i < array.length(); i++) {
                    String item = array.getString(i);
                    history.add(item);
                    if (isTypedEntry(item)) {
                        history.add(TYPED_MARKER);
                    }
                }
                Log.d(TAG, "加载老用户历史记录完成，个数: " + array.length());
            } catch (Exception e) {
                Log.w(TAG, "无历史记录或解析失败");
            }
            return history;
        }

        /**
         * Replaces the whole stored array with this set minus TYPED_MARKER. Callers pass the
         * complete set they want kept, so anything left out is gone from storage.
         */
        private static void save(Set<String> history) {
            JSONArray array = new JSONArray();
            for (String id : history) {
                if (!TYPED_MARKER.equals(id)) {
                    array.put(id);
                }
            }
            LocalStorage.Instance.encodeString(STORAGE_KEY, array.toString());
        }

        /**
         * Converts bare ids into typed keys using the current tree, and does nothing when the set
         * is already typed or forced. A variant is converted only when its own id and its
         * experiment's id are both present, and then the experiment's group, domain and layer are
         * recorded too. Example: history {"e1","v1"}, with v1 under e1 in domain d1, yields
         * experiment e1, variant e1:v1 and domain d1.
         */
        private static void migrateLegacy(Set<String> history, ABTestAllocator.TrafficTreeContext context) {
            if (hasTypedHistory(history) || isForced(history)) {
                return;
            }

            Set<String> migrated = new HashSet<>();
            Set<String> variantIds = new HashSet<>();
            for (ABTestAllocator.TrafficNode exp : context.allExperiments) {
                boolean expHit = history.contains(exp.id);
                if (expHit) {
                    addNode(migrated, "experiment", exp.id);
                }
                if (exp.children == null) {
                    continue;
                }
                for (ABTestAllocator.TrafficNode variant : exp.children) {
                    if (expHit && history.contains(variant.id)) {
                        addVariant(migrated, exp.id, variant.id);
                        variantIds.add(variant.id);
                        ABTestAllocator.ExperimentContextInfo info = context.experimentContextMap.get(exp.id);
                        if (info != null) {
                            addNode(migrated, "group", info.flowDomainGroupCode);
                            addNode(migrated, "domain", info.flowDomainCode);
                            addNode(migrated, "layer", info.flowLayerCode);
                        }
                    }
                }
            }
            // Bare ids of group, domain and layer nodes found anywhere in the tree are kept as
            // typed nodes. Ids already consumed as variant ids are excluded, so an id that matched
            // a variant is not also recorded as a node.
            migrateLegacyTreeNodes(context.root, history, variantIds, migrated);
            // The set is replaced only when something was converted: unmatched bare ids are
            // dropped and the typed marker is added. If nothing matched, the set stays untyped and
            // lookups keep accepting bare ids.
            if (!migrated.isEmpty()) {
                history.clear();
                history.addAll(migrated);
                history.add(TYPED_MARKER);
            }
        }

        /**
         * Depth-first walk from the root. A null node or null children list ends the branch.
         */
        private static void migrateLegacyTreeNodes(ABTestAllocator.TrafficNode node, Set<String> history, Set<String> variantIds, Set<String> migrated) {
            if (node == null) {
                return;
            }
            if (history.contains(node.id) && !variantIds.contains(node.id)
                    && ("group".equals(node.type) || "domain".equals(node.type) || "layer".equals(node.type))) {
                addNode(migrated, node.type, node.id);
            }
            if (node.children == null) {
                return;
            }
            for (ABTestAllocator.TrafficNode child : node.children) {
                migrateLegacyTreeNodes(child, history, variantIds, migrated);
            }
        }

        /**
         * Null or empty ids are ignored. This is why global experiments, whose layer code is "",
         * and missing context codes leave no entry.
         */
        private static void addNode(Set<String> history, String type, String id) {
            if (id == null || id.isEmpty()) {
                return;
            }
            history.add(nodeKey(type, id));
        }

        private static void addVariant(Set<String> history, String experimentId, String variantCode) {
            if (experimentId == null || experimentId.isEmpty() || variantCode == null || variantCode.isEmpty()) {
                return;
            }
            history.add(variantKey(experimentId, variantCode));
        }

        /**
         * Records the whole path of one hit: group, domain, layer, experiment and the
         * experiment-scoped variant. Null or empty parts are skipped by addNode and addVariant.
         */
        private static void addResult(Set<String> history, ABTestAllocator.ExperimentResult result) {
            addNode(history, "group", result.flowDomainGroupCode);
            addNode(history, "domain", result.flowDomainCode);
            addNode(history, "layer", result.flowLayerCode);
            addNode(history, "experiment", result.experimentId);
            addVariant(history, result.experimentId, result.variantId);
        }

        private static void addForcedVariant(Set<String> history, String experimentId, String variantCode) {
            if (experimentId == null || experimentId.isEmpty() || variantCode == null || variantCode.isEmpty()) {
                return;
            }
            history.add(forcedVariantKey(experimentId, variantCode));
        }

        /**
         * Collects domain codes from both entry forms. A bare entry counts when it is a known
         * domain id. A typed entry counts when it starts with "__ab_node__:domain:", which is
         * nodeKey with an empty id, so "__ab_node__:domain:d1" yields d1. Typed domain codes are
         * added even when the current tree no longer has that domain.
         */
        private static void addDomainsFromEntries(Set<String> history, ABTestAllocator.TrafficTreeContext context, Set<String> domainCodes) {
            String domainPrefix = nodeKey("domain", "");
            for (String entry : history) {
                if (context.allDomainCodes.contains(entry)) {
                    domainCodes.add(entry);
                    continue;
                }
                if (entry != null && entry.startsWith(domainPrefix)) {
                    domainCodes.add(entry.substring(domainPrefix.length()));
                }
            }
        }

        /**
         * A typed key always matches. A bare id matches only while the set has no TYPED_MARKER, so
         * untyped legacy histories keep working. A null id never matches.
         */
        private static boolean containsNode(Set<String> history, String type, String id) {
            if (id == null) {
                return false;
            }
            return history.contains(nodeKey(type, id)) || (!hasTypedHistory(history) && history.contains(id));
        }

        /**
         * The bare fallback checks only the variant id, not its experiment, and applies only to
         * untyped sets.
         */
        private static boolean containsVariant(Set<String> history, String experimentId, String variantCode) {
            if (experimentId == null || variantCode == null) {
                return false;
            }
            return history.contains(variantKey(experimentId, variantCode)) || (!hasTypedHistory(history) && history.contains(variantCode));
        }

        private static boolean containsForcedVariant(Set<String> history, String experimentId, String variantCode) {
            return history.contains(forcedVariantKey(experimentId, variantCode));
        }

        private static boolean hasTypedHistory(Set<String> history) {
            return history.contains(TYPED_MARKER);
        }

        /**
         * True when at least one per-variant forced key exists. This differs from isForced, which
         * looks only for the forced-mode marker.
         */
        private static boolean hasScopedForcedVariant(Set<String> history) {
            for (String item : history) {
                if (item != null && item.startsWith(FORCED_VARIANT_PREFIX)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isForced(Set<String> history) {
            return history.contains(FORCED_VARIANT_MARKER);
        }

        /**
         * Only node and variant keys count as typed. A history holding only forced entries
         * therefore never gets TYPED_MARKER on load.
         */
        private static boolean isTypedEntry(String item) {
            return item != null && (item.startsWith(NODE_PREFIX) || item.startsWith(VARIANT_PREFIX));
        }

        /**
         * Starts a fresh set holding only the forced-mode marker. Saving it unchanged replaces all
         * previous history.
         */
        private static Set<String> newForcedEntries() {
            Set<String> history = new HashSet<>();
            history.add(FORCED_VARIANT_MARKER);
            return history;
        }

        /**
         * Example: nodeKey("layer", "l2") gives "__ab_node__:layer:l2"; the variant and forced
         * keys follow the same pattern with experiment and variant ids.
         */
        private static String nodeKey(String type, String id) {
            return NODE_PREFIX + type + ":" + id;
        }

        private static String variantKey(String experimentId, String variantCode) {
            return VARIANT_PREFIX + experimentId + ":" + variantCode;
        }

        private static String forcedVariantKey(String experimentId, String variantCode) {
            return FORCED_VARIANT_PREFIX + experimentId + ":" + variantCode;
        }

        private ABHistory() {
        }
    }

    /**
     * 指定激活 Variant (独占模式)
     *
     * <p>调用后将清空所有其他实验的命中记录,
     * 并锁定指定的 Variant 免疫流量拦截。
     *
     * @param context      Application Context
     * @param variantCodes 需要激活的 Variant Code，以逗号或分号分隔, 例如 "v1,v2"
     * @return 是否找到并锁定了至少一个 Variant
     */
    public static boolean activateVariant(Context context, String variantCodes) {
        // Each code is trimmed and looked up across all experiments, and the first experiment
        // holding a variant with that id wins. The forced set is saved even when no code matched.
        // It then holds only the marker, so the next processAB run finds no hits. Any exception,
        // including a config that fails to parse, returns false.
        try {
            if (variantCodes == null || variantCodes.trim().isEmpty()) {
                return false;
            }
            Log.i(TAG, "========== 指定激活 Variant (独占模式): " + variantCodes + " ==========");
            // Splits on commas and semicolons. Empty pieces, as in "v1,,v2", are skipped in the
            // loop below.
            String[] codes = variantCodes.split("[,;]");

            String json = loadAssets(context, "ab_test_config.json");
            if (json == null) {
                Log.e(TAG, "加载 ab_test_config.json 失败");
                return false;
            }
            JSONObject config = new JSONObject(json);

            // 构建流量树，找出 Variant，这里为了找到它所属的 experiment，必须遍历树
            ABTestAllocator.TrafficTreeContext treeContext = ABTestAllocator.buildTreeFromJSON(config);
            // buildTreeFromJSON returns null when a required array or field is missing or
            // malformed.
            if (treeContext == null) {
                return false;
            }

            boolean hasChange = false;
            java.util.Set<String> forcedSet = ABHistory.createForcedSet();
            for (String code : codes) {
                code = code.trim();
                if (code.isEmpty()) continue;

                ABTestAllocator.TrafficNode targetVariant = null;
                ABTestAllocator.TrafficNode targetExperiment = null;
                for (ABTestAllocator.TrafficNode exp : treeContext.allExperiments) {
                    if (exp.children != null) {
                        for (ABTestAllocator.TrafficNode var : exp.children) {
                            if (var.id != null && var.id.equals(code)) {
                                targetVariant = var;
                                targetExperiment = exp;
                                break;
                            }
                        }
                    }
                    if (targetVariant != null) break;
                }

                if (targetVariant != null) {
                    // 找到了，为独占历史单独标记
                    ABHistory.forceVariant(forcedSet, targetExperiment.id, targetVariant.id);
                    hasChange = true;
                } else {
                    Log.e(TAG, "未找到指定的 Variant: " + code);
                }
            }

            ABHistory.saveHistory(forcedSet);
            Log.i(TAG, "已清空其它实验并锁定独占 Variant(s): " + variantCodes);
            // Reruns the whole pipeline, so the new forced history takes effect at once.
            initWithContext(context);
            return hasChange;

        } catch (Exception e) {
            Log.e(TAG, "activateVariant 执行报错", e);
        }
        return false;
    }

    // ==========================================
    // 2. 核心流量树核心处理引擎
    // ==========================================
    public static class ABTestAllocator {
        /**
         * Builds the traffic tree from config and walks it for one user. Every choice between
         * ranges uses an FxHash of a string built from the role id and a node, normalised to [0,
         * 1) and scaled to a percentage. The same user and config therefore always land in the
         * same ranges.
         */
        private static final String TAG = "AB_LocalAB";
        /**
         * Used only for log indentation. allocate resets it to zero, and each return path of
         * allocateNode decrements what it incremented.
         */
        private static int recursionDepth = 0;

        /**
         * Works in two passes. First every variant whitelist is scanned, and a matching user's
         * whole path is written into abHistory. Then the tree is walked from the root, where those
         * history entries let the walk bypass hashing and rules for those paths. abHistory is
         * changed in place, and domains visited during the walk are recorded in it as well.
         */
        public static List<ExperimentResult> allocate(String userCode,
                                                      TrafficTreeContext context,
                                                      Map<String, Object> userInfo,
                                                      Set<String> abHistory) {
            Log.d(TAG, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            Log.d(TAG, "║ 开始流量分配");
            Log.d(TAG, "║ 用户ID: " + userCode);
            Log.d(TAG, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            List<ExperimentResult> results = new ArrayList<>();

            // ==============================================
            // 步骤 1: 遍历所有实验，处理测试用户白名单逻辑
            // 确保目标用户获得可以在正常流量拦截下被圈入
            // ==============================================
            Log.d(TAG, "  --> 步骤 1: 扫描测试用户白名单，合并到目标保送集合...");
            for (TrafficNode exp : context.allExperiments) {
                // Whitelist membership is an exact string match on the role id. Only the first
                // matching variant of each experiment is recorded, but every experiment is
                // scanned, so one user can be whitelisted into several experiments.
                for (TrafficNode var : exp.children) {
                    if (var.testUserCodes.contains(userCode)) {
                        // 命中测试名单, 将上下文加入 AB History 作为免疫并在后续进入分配流
                        Log.d(TAG, "      🎯 [白名单拦截命中] 用户 " + userCode + " 在变体 " + var.id + " 的白名单中！");
                        ABHistory.recordNode(abHistory, "experiment", exp.id);
                        ABHistory.recordVariant(abHistory, exp.id, var.id);
                        ExperimentContextInfo info = context.experimentContextMap.get(exp.id);
                        if (info != null) {
                            if (info.flowLayerCode != null && !info.flowLayerCode.isEmpty()) {
                                ABHistory.recordNode(abHistory, "layer", info.flowLayerCode);
                            }
                            if (info.flowDomainCode != null && !info.flowDomainCode.isEmpty()) {
                                ABHistory.recordNode(abHistory, "domain", info.flowDomainCode);
                            }
                            if (info.flowDomainGroupCode != null && !info.flowDomainGroupCode.isEmpty()) {
                                ABHistory.recordNode(abHistory, "group", info.flowDomainGroupCode);
                            }
                        }
                        break;
                    }
                }
            }

            Log.d(TAG, "  --> 步骤 2: 进行正常流量树分配（跨越0%比例限制）");
            recursionDepth = 0;
            // 递归分配流量树
            allocateNode(userCode, context.root, 1.0f, results, userInfo, abHistory, null, null, null);

            Log.d(TAG, "");
            Log.d(TAG, "流量分配完成，命中 " + results.size() + " 个实验");
            return results;
        }

        // --- 节点分配 ---
        private static void allocateNode(String userCode,
                                         TrafficNode node,
                                         float parentFlowPercentage,
                                         List<ExperimentResult> results,
                                         Map<String, Object> userInfo,
                                         Set<String> abHistory,
                                         String currentFlowDomainGroupCode,
                                         String currentFlowDomainCode,
                                         String currentFlowLayerCode) {
            // Dispatches on node type. Experiment nodes decide a hit and return. Root and domain
            // nodes visit every child. Group and layer nodes pick one child, by hash or in funnel
            // order. The three code parameters carry the nearest group, domain and layer ids down
            // the recursion, so each hit records its context.
            Log.d(TAG, indent() + "┌─ 遍历节点: " + node.toString());
            Log.d(TAG, indent() + "│  父流量比: " + String.format("%.2f%%", parentFlowPercentage * 100));
            recursionDepth++;

            String currentDG = currentFlowDomainGroupCode;
            String currentD = currentFlowDomainCode;
            String currentL = currentFlowLayerCode;

            // Group and domain nodes are marked hit as soon as the walk reaches them. Only domains
            // are also written into abHistory, which later feeds the active domains in processAB.
            if ("group".equals(node.type)) {
                currentDG = node.id;
                // 标记域组命中
                node.hit = true;
            } else if ("domain".equals(node.type)) {
                currentD = node.id;
                // 设定 domain 命中
                node.hit = true;
                ABHistory.recordNode(abHistory, "domain", node.id);
            } else if ("layer".equals(node.type)) {
                currentL = node.id;
            }

            // This branch always returns, so variants under an experiment are never walked as
            // nodes; selectVariant chooses among them instead.
            if ("experiment".equals(node.type)) {
                Log.d(TAG, indent() + "│  → 这是实验节点，检查是否分配...");
                Log.d(TAG, indent() + "│     上下文: DG=" + currentDG + ", D=" + currentD + ", L=" + currentL);

                // 1. 已有历史记录(老用户或白名单)时直接放行
                boolean hasHistory = ABHistory.hasNode(abHistory, "experiment", node.id);

                // 新老用户分组检查 (user_scope)，如果有历史记录直接放行
                if ("new".equals(node.userScope) && !"1".equals(userInfo.get("is_new_user")) && !hasHistory) {
                    Log.d(TAG, indent() + "│  ⚠ user_scope 为 new，但用户不是新用户且无历史记录，跳过该实验");
                    recursionDepth--;
                    return;
                }

                // 流量检查 (被拦截手段)
                if (hasHistory || shouldAllocate(userCode, node, parentFlowPercentage)) {
                    Log.d(TAG, indent() + "│  ✓ 通过流量分配/白名单目标保送");

                    // 条件检查 (历史记录由于已经持有指定记录，因此跳过条件检查)
                    boolean conditionMatch = true;
                    if (!hasHistory) {
                        // user_rules take precedence, and user_condition is consulted only when
                        // there are no user_rules. An experiment with neither passes.
                        if (node.userRules != null) {
                            conditionMatch = checkUserRules(node.userRules, userInfo);
                        } else if (node.userCondition != null) {
                            conditionMatch = checkCondition(node.userCondition, userInfo);
                        }
                    }

                    if (hasHistory || conditionMatch) {
                        if (hasHistory) {
                            Log.d(TAG, indent() + "│  ✓ 目标拦截直接放行，跳过条件检查");
                        } else {
                            Log.d(TAG, indent() + "│  ✓ 通过条件检查");
                        }

                        // 选择具体变体
                        TrafficNode selectedVariant = selectVariant(userCode, node, abHistory);

                        if (selectedVariant != null) {
                            Log.d(TAG, indent() + "│  🎯 成功分配到变体: " + selectedVariant.id);
                            results.add(new ExperimentResult(
                                    node.id,
                                    selectedVariant.id,
                                    selectedVariant.configParams,
                                    currentDG,
                                    currentD,
                                    currentL
                            ));
                        } else {
                            Log.w(TAG, indent() + "│  ⚠ 没有可用变体");
                        }
                    } else {
                        Log.d(TAG, indent() + "│  ✗ 未通过条件检查");
                    }
                } else {
                    Log.d(TAG, indent() + "│  ✗ 未通过流量分配");
                }

                recursionDepth--;
                Log.d(TAG, indent() + "└─ 实验节点处理完毕");
                return;
            }

            // A group, domain or layer without children ends the branch with no result.
            if (node.children == null || node.children.isEmpty()) {
                Log.d(TAG, indent() + "│  (叶子节点，无子节点)");
                recursionDepth--;
                Log.d(TAG, indent() + "└─");
                return;
            }

            // 检查节点子项的运行模式
            Log.d(TAG, indent() + "│  子节点数量: " + node.children.size());
            // Debug overrides are read at every non-experiment node, and an empty string means no
            // override.
            String debugGroup = LocalAB.getDebugConfigValue("domain_group");
            // With a debug domain_group, only the matching group under the root is walked, with
            // full flow. Non-group children of the root, such as global layers and experiments,
            // are still walked.
            if ("root".equals(node.type) && !debugGroup.isEmpty()) {
                boolean found = false;
                for (int i = 0; i < node.children.size(); i++) {
                    TrafficNode child = node.children.get(i);
                    if ("group".equals(child.type)) {
                        if (debugGroup.equals(child.id)) {
                            found = true;
                            Log.i(TAG, "AB debug force domain_group: " + debugGroup);
                        } else {
                            Log.d(TAG, indent() + "│  AB debug skip domain_group: " + child.id);
                            continue;
                        }
                    }
                    allocateNode(userCode, child, 1.0f, results, userInfo, abHistory, currentDG, currentD, currentL);
                }
                if (!found) {
                    Log.w(TAG, "AB debug domain_group not found: " + debugGroup);
                }
                recursionDepth--;
                Log.d(TAG, indent() + "└─");
                return;
            }
            String debugDomain = LocalAB.getDebugConfigValue("domain");
            // With a debug domain, every group walks only its domain with that id and skips the
            // hash. A group that lacks that domain produces nothing, and this applies to groups
            // other than the forced one too.
            if ("group".equals(node.type) && !debugDomain.isEmpty()) {
                for (int i = 0; i < node.children.size(); i++) {
                    TrafficNode child = node.children.get(i);
                    if ("domain".equals(child.type) && debugDomain.equals(child.id)) {
                        Log.i(TAG, "AB debug force domain: " + debugDomain);
                        allocateNode(userCode, child, parentFlowPercentage, results, userInfo, abHistory, currentDG, currentD, currentL);
                        recursionDepth--;
                        Log.d(TAG, indent() + "└─");
                        return;
                    }
                }
                Log.w(TAG, "AB debug domain not found in current group: " + debugDomain);
                recursionDepth--;
                Log.d(TAG, indent() + "└─");
                return;
            }
            // buildTreeFromJSON sets is_funnel only on layers, so groups always choose a child by
            // hash.
            if ("group".equals(node.type) || "layer".equals(node.type)) {
                if (node.isFunnel) {
                    Log.d(TAG, indent() + "│  模式: 漏斗分配 (遍历子节点直到命中)");
                    allocateFunnel(userCode, node, parentFlowPercentage, results, userInfo, abHistory, currentDG, currentD, currentL);
                } else {
                    Log.d(TAG, indent() + "│  模式: 互斥分配 (用户只进一个子节点)");
                    allocateMutuallyExclusive(userCode, node, parentFlowPercentage, results, userInfo, abHistory, currentDG, currentD, currentL);
                }
            } else {
                // Reached by root and domain nodes. Each child is tried independently, with flow
                // reset to 1.0.
                Log.d(TAG, indent() + "│  模式: 正交分配 (遍历所有子节点)");
                for (int i = 0; i < node.children.size(); i++) {
                    TrafficNode child = node.children.get(i);
                    Log.d(TAG, indent() + "│  处理第 " + (i+1) + "/" + node.children.size() + " 个子节点");
                    allocateNode(userCode, child, 1.0f, results, userInfo, abHistory, currentDG, currentD, currentL);
                }
            }

            recursionDepth--;
            Log.d(TAG, indent() + "└─");
        }

        /**
         * A child already in history is entered first and ends the search. Otherwise children are
         * tried in config order, and the first one that adds a result stops the loop.
         * shouldAllocate passes any layered experiment with positive flow, so inside a funnel the
         * choice rests on user_scope and rules. Example: if experiment A's rules fail and B's
         * pass, the user enters B.
         */
        private static void allocateFunnel(String userCode,
                                           TrafficNode parent,
                                           float parentFlowPercentage,
                                           List<ExperimentResult> results,
                                           Map<String, Object> userInfo,
                                           Set<String> abHistory,
                                           String currentFlowDomainGroupCode,
                                           String currentFlowDomainCode,
                                           String currentFlowLayerCode) {
            // 优先拦截子层历史老流水
            for (int i = 0; i < parent.children.size(); i++) {
                TrafficNode child = parent.children.get(i);
                if (ABHistory.hasNode(abHistory, child.type, child.id)) {
                    Log.d(TAG, indent() + "│  🎯 漏斗层目标拦截命中 (已通过老用户或白名单保送): " + child.id);
                    allocateNode(userCode, child, parentFlowPercentage, results, userInfo, abHistory, currentFlowDomainGroupCode, currentFlowDomainCode, currentFlowLayerCode);
                    return;
                }
            }

            Log.d(TAG, indent() + "│  漏斗分配: 顺序遍历子节点");
            for (int i = 0; i < parent.children.size(); i++) {
                TrafficNode child = parent.children.get(i);
                Log.d(TAG, indent() + "│    检查子节点: " + child.id);

                // 传递子项通过上层流量百分比
                int previousSize = results.size();
                allocateNode(userCode, child, parentFlowPercentage, results, userInfo, abHistory, currentFlowDomainGroupCode, currentFlowDomainCode, currentFlowLayerCode);

                if (results.size() > previousSize) {
                    Log.d(TAG, indent() + "│  🎯 漏斗分配: 已进入子节点 " + child.id + "，停止遍历");
                    return; // 进入其中一项停止检索
                }
            }
            Log.w(TAG, indent() + "│  ⚠ 漏斗分配: 未进入任何子节点");
        }

        /**
         * Picks at most one child. A child already in history wins outright. Otherwise a single
         * hash per user and parent is computed, and the child whose range [used, used + flow)
         * contains that hash as a percentage is entered.
         */
        private static void allocateMutuallyExclusive(String userCode,
                                                      TrafficNode parent,
                                                      float parentFlowPercentage,
                                                      List<ExperimentResult> results,
                                                      Map<String, Object> userInfo,
                                                      Set<String> abHistory,
                                                      String currentFlowDomainGroupCode,
                                                      String currentFlowDomainCode,
                                                      String currentFlowLayerCode) {

            // 优先拦截老用户
            for (int i = 0; i < parent.children.size(); i++) {
                TrafficNode child = parent.children.get(i);
                if (ABHistory.hasNode(abHistory, child.type, child.id)) {
                    Log.d(TAG, indent() + "│  🎯 互斥层目标拦截命中 (已通过老用户或白名单保送): " + child.id);
                    allocateNode(userCode, child, parentFlowPercentage, results, userInfo, abHistory, currentFlowDomainGroupCode, currentFlowDomainCode, currentFlowLayerCode);
                    return;
                }
            }

            // hashKey 格式: userCode_type_id
            String hashKeyStr = userCode + "_" + parent.type + "_" + parent.id;
            double hashValue = hash(hashKeyStr);
            Log.d(TAG, indent() + "|  hashKey: " + hashKeyStr);
            Log.d(TAG, indent() + "│  互斥分配哈希: " + String.format("%.6f", hashValue));
            Log.d(TAG, indent() + "│  累积分配过程:");

            // Example: a hash of 0.4237 gives 42.37, which falls in a child with used 30 and flow
            // 20, whose range is [30, 50). Ranges are half-open, and when the children's flows sum
            // below 100 a hash can miss all of them and enter no child.
            double hashValuePercent = hashValue * 100.0;

            // 按子节点（children）的累积区间进行选择
            for (int i = 0; i < parent.children.size(); i++) {
                TrafficNode child = parent.children.get(i);
                float rangeStart = child.usedFlowPercentage;
                float rangeEnd = rangeStart + child.flowPercentage;

                boolean inRange = hashValuePercent >= rangeStart && hashValuePercent < rangeEnd;

                Log.d(TAG, indent() + "│    " + (i+1) + ". " + child.type + " 范围=" +
                        String.format("[%.4f, %.4f)", rangeStart, rangeEnd) +
                        " 流量=" + String.format("%.1f%%", child.flowPercentage) +
                        (inRange ? " ← 命中!" : ""));

                if (inRange) {
                    Log.d(TAG, indent() + "│  🎲 哈希值落在此范围，进入该子节点");
                    allocateNode(userCode, child, parentFlowPercentage, results, userInfo, abHistory, currentFlowDomainGroupCode, currentFlowDomainCode, currentFlowLayerCode);
                    return;
                }
            }

            Log.w(TAG, indent() + "│  ⚠ 哈希值未命中任何子节点");
        }

        // --- 流量分析与条件判断计算 ---
        private static boolean shouldAllocate(String userCode, TrafficNode node, float parentFlowPercentage) {
            // Zero or negative flow always blocks; whitelisted or history users never reach this
            // check. Experiments under a real layer pass whenever flow is positive, because the
            // layer has already chosen among them. All global experiments hash the same key, so
            // their used ranges split one shared number. Example: used 10 and flow 5 give [10,
            // 15), and a hash of 0.12 (12%) passes. The root always passes a parent flow of 1.0.
            if (node.flowPercentage <= 0) {
                Log.d(TAG, indent() + "│  流量判断: 无配比实验，正常流量拦截");
                return false;
            }

            // 无 layer 的全局实验(default_layer)按 layer 哈希判断是否落入流量区间
            if ("default_layer".equals(node.parentId)) {
                String hashKeyStr = userCode + "_layer_" + node.parentId;
                double hashValue = hash(hashKeyStr);
                double hashValuePercent = hashValue * 100.0;
                boolean result = hashValuePercent >= node.usedFlowPercentage &&
                        hashValuePercent < (node.usedFlowPercentage + node.flowPercentage * parentFlowPercentage);

                Log.d(TAG, indent() + "│  流量判断:");
                Log.d(TAG, indent() + "|    hashKey: " + hashKeyStr);
                Log.d(TAG, indent() + "│    哈希值: " + String.format("%.6f", hashValue));
                Log.d(TAG, indent() + "│    范围:   [" + String.format("%.4f", node.usedFlowPercentage) +
                        ", " + String.format("%.4f", (node.usedFlowPercentage + node.flowPercentage * parentFlowPercentage)) + ")");
                Log.d(TAG, indent() + "│    结果:   " + (result ? "✓ 通过" : "✗ 未通过"));
                return result;
            }

            return true;
        }

        /**
         * Combines the filter results using logical_operation. "and" (in any case, or when missing
         * or empty) needs every filter to pass; any other word needs at least one. A null
         * condition, a null user map or a missing filters array passes. An empty filters array
         * passes under "and" but fails otherwise, because no true flag exists. A malformed filter
         * entry fails the whole condition.
         */
        private static boolean checkCondition(JSONObject condition, Map<String, Object> userInfo) {
            if (condition == null || userInfo == null) {
                Log.d(TAG, indent() + "│  条件检查: 无条件，默认通过");
                return true;
            }

            try {
                JSONArray filters = condition.optJSONArray("filters");
                if (filters == null) return true;

                String logicalOp = condition.optString("logical_operation", "and");
                if (logicalOp.isEmpty()) logicalOp = "and";

                Log.d(TAG, indent() + "│  条件检查: " + filters.length() + " 个过滤器, 逻辑=" + logicalOp.toUpperCase());
                List<Boolean> rawFlags = new ArrayList<>();
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject filter = filters.getJSONObject(i);
                    boolean r = checkFilter(filter, userInfo);
                    rawFlags.add(r);

                    String myResult = r ? "✓ 通过" : "✗ 失败";
                    Log.d(TAG, indent() + "│    过滤器" + (i+1) + ": " +
                            filter.optString("key") + " " + filter.optString("calcu_symbol") + " " +
                            (filter.optJSONArray("value") != null ? filter.optJSONArray("value").opt(0) : "N/A") + " → " + myResult);
                }

                boolean finalResult;
                if ("and".equalsIgnoreCase(logicalOp)) {
                    finalResult = !rawFlags.contains(false);
                } else {
                    finalResult = rawFlags.contains(true);
                }
                Log.d(TAG, indent() + "│  最终结果: " + (finalResult ? "✓ 通过" : "✗ 失败"));

                return finalResult;
            } catch (JSONException e) {
                Log.e(TAG, "Error checking condition", e);
                return false;
            }
        }

        /**
         * Each present, non-null part adds one flag. user_condition, group_condition and
         * tag_condition are evaluated as conditions. event_condition names a user attribute that
         * must equal "1". Flags combine as in checkCondition, and with no parts at all the rules
         * pass. Example: "or" with a failing user_condition and an event attribute set to "1"
         * passes.
         */
        private static boolean checkUserRules(JSONObject rules, Map<String, Object> userInfo) {
            if (rules == null) {
                Log.d(TAG, indent() + "│  UserRules检查: 无规则，默认通过");
                return true;
            }

            try {
                String logicalOp = rules.optString("logical_operation", "and");
                if (logicalOp.isEmpty()) logicalOp = "and";

                List<Boolean> results = new ArrayList<>();
                Log.d(TAG, indent() + "│  UserRules检查: 逻辑=" + logicalOp.toUpperCase());

                // 检查 user_condition
                if (rules.has("user_condition") && !rules.isNull("user_condition")) {
                    Log.d(TAG, indent() + "│  -> 检查 user_condition");
                    results.add(checkCondition(rules.getJSONObject("user_condition"), userInfo));
                }

                // 检查 group_condition
                if (rules.has("group_condition") && !rules.isNull("group_condition")) {
                    Log.d(TAG, indent() + "│  -> 检查 group_condition");
                    results.add(checkCondition(rules.getJSONObject("group_condition"), userInfo));
                }

                // 检查 tag_condition
                if (rules.has("tag_condition") && !rules.isNull("tag_condition")) {
                    Log.d(TAG, indent() + "│  -> 检查 tag_condition");
                    results.add(checkCondition(rules.getJSONObject("tag_condition"), userInfo));
                }

                // 检查 event_condition
                if (rules.has("event_condition") && !rules.isNull("event_condition")) {
                    Log.d(TAG, indent() + "│  -> 检查 event_condition");
                    String eventName = rules.getString("event_condition");
                    // The event_condition value is the attribute key itself, such as a tag name
                    // that userInfo stores as "1".
                    Object val = userInfo.get(eventName);
                    boolean r = val != null && "1".equals(val.toString());
                    results.add(r);
                    Log.d(TAG, indent() + "│    事件匹配(" + eventName + ") → " + (r ? "✓ 通过" : "✗ 失败"));
                }

                if (results.isEmpty()) return true;

                boolean finalResult;
                if ("and".equalsIgnoreCase(logicalOp)) {
                    finalResult = !results.contains(false);
                } else {
                    finalResult = results.contains(true);
                }
                Log.d(TAG, indent() + "│  UserRules最终结果: " + (finalResult ? "✓ 通过" : "✗ 失败"));

                return finalResult;
            } catch (JSONException e) {
                Log.e(TAG, "Error checking user rules", e);
                return false;
            }
        }

        /**
         * A missing key or calcu_symbol throws and is caught, so the filter fails. ex and nex test
         * only presence, and every other symbol fails for a missing attribute. Types float and int
         * compare numerically; any other type, including the default "string", compares the
         * attribute's text.
         */
        private static boolean checkFilter(JSONObject filter, Map<String, Object> userInfo) {
            try {
                String key = filter.getString("key");
                String type = filter.optString("type", "string");
                String calcuSymbol = filter.getString("calcu_symbol");
                JSONArray values = filter.optJSONArray("value");

                Object userValue = userInfo.get(key);

                if ("ex".equalsIgnoreCase(calcuSymbol)) {
                    return userValue != null;
                }
                if ("nex".equalsIgnoreCase(calcuSymbol)) {
                    return userValue == null;
                }
                if (userValue == null) {
                    return false;
                }

                if ("float".equals(type) || "int".equals(type)) {
                    return checkNumericFilter(calcuSymbol, userValue, values);
                } else {
                    return checkStringFilter(calcuSymbol, userValue.toString(), values);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking filter", e);
                return false;
            }
        }

        /**
         * The attribute and values are parsed as floats, and a parse failure fails the filter.
         * scope needs two values and is inclusive at both ends. eq passes if any value is equal,
         * and neq passes only if none is. gt, lt, gteq and lteq use only the first value. Example:
         * scope ["18", "30"] with an attribute of 30 passes, and gt ["3"] with "3.0" fails.
         * Unknown symbols fail.
         */
        private static boolean checkNumericFilter(String calcuSymbol, Object userValue, JSONArray values) {
            if (values == null || values.length() == 0) {
                return false;
            }

            try {
                float userFloat = Float.parseFloat(userValue.toString());
                String symbol = calcuSymbol.toLowerCase(Locale.US);
                switch (symbol) {
                    case "scope":
                        if (values.length() < 2) {
                            return false;
                        }
                        float min = Float.parseFloat(values.getString(0));
                        float max = Float.parseFloat(values.getString(1));
                        return userFloat >= min && userFloat <= max;
                    case "eq":
                        for (int i = 0; i < values.length(); i++) {
                            float expected = Float.parseFloat(values.getString(i));
                            if (userFloat == expected) {
                                return true;
                            }
                        }
                        return false;
                    case "neq":
                        for (int i = 0; i < values.length(); i++) {
                            float expected = Float.parseFloat(values.getString(i));
                            if (userFloat == expected) {
                                return false;
                            }
                        }
                        return true;
                    default:
                        break;
                }
                float threshold = Float.parseFloat(values.getString(0));

                switch (symbol) {
                    case "gt":
                        return userFloat > threshold;
                    case "lt":
                        return userFloat < threshold;
                    case "gteq":
                        return userFloat >= threshold;
                    case "lteq":
                        return userFloat <= threshold;
                    default:
                        return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking numeric filter", e);
                return false;
            }
        }

        /**
         * neq and nrm are negations: with no values they pass, and otherwise they invert the
         * match. rm and nrm use String.matches, which must match the whole attribute, so the
         * pattern "vip" does not match "vip_2" while "vip.*" does. Empty patterns and invalid
         * regexes are skipped. Every other symbol, unknown ones included, is case-insensitive
         * equality against any of the values.
         */
        private static boolean checkStringFilter(String calcuSymbol, String userValue, JSONArray values) {
            String symbol = calcuSymbol.toLowerCase(Locale.US);
            boolean isReversed = "neq".equals(symbol) || "nrm".equals(symbol);

            if (values == null || values.length() == 0) {
                return isReversed;
            }

            boolean matched;
            if ("rm".equals(symbol) || "nrm".equals(symbol)) {
                matched = false;
                for (int i = 0; i < values.length(); i++) {
                    try {
                        String pattern = values.getString(i);
                        if (!pattern.isEmpty() && userValue.matches(pattern)) {
                            matched = true;
                            break;
                        }
                    } catch (Exception ignored) {}
                }
            } else {
                matched = false;
                for (int i = 0; i < values.length(); i++) {
                    try {
                        String val = values.getString(i);
                        if (userValue.equalsIgnoreCase(val)) {
                            matched = true;
                            break;
                        }
                    } catch (Exception ignored) {}
                }
            }

            if (isReversed) {
                return !matched;
            }
            return matched;
        }

        /**
         * A variant already in history for this experiment wins. Otherwise one hash is matched
         * against each variant's [used, used + flow) range. When no range contains it, for example
         * variants summing to 90 and a hash of 95%, the last variant is returned, so an experiment
         * with variants always yields one. The result is null only when there are no variants.
         */
        private static TrafficNode selectVariant(String userCode, TrafficNode experiment, java.util.Set<String> abHistory) {
            if (experiment.children == null || experiment.children.isEmpty()) return null;

            // 1. 已有历史记录或名单命中的变体直接返回
            for (TrafficNode child : experiment.children) {
                if (ABHistory.hasVariant(abHistory, experiment.id, child.id)) {
                    Log.d(TAG, indent() + "│    🎯 存在老记录/名单命中，强制返回锁定变体: " + child.id);
                    return child;
                }
            }

            // 2. 按 userCode_experiment_expId 哈希选择变体
            String hashKeyStr = userCode + "_experiment_" + experiment.id;
            double hashValue = hash(hashKeyStr);
            Log.d(TAG, indent() + "│  选择变体:");
            Log.d(TAG, indent() + "|    hashKey: " + hashKeyStr);
            Log.d(TAG, indent() + "│    变体哈希: " + String.format("%.6f", hashValue));

            double hashValuePercent = hashValue * 100.0;
            for (int i = 0; i < experiment.children.size(); i++) {
                TrafficNode child = experiment.children.get(i);
                float rangeStart = child.usedFlowPercentage;
                float rangeEnd = rangeStart + child.flowPercentage;

                boolean inRange = hashValuePercent >= rangeStart && hashValuePercent < rangeEnd;

                Log.d(TAG, indent() + "│      " + (i+1) + ". " + child.id +
                        " 范围=" + String.format("[%.4f, %.4f)", rangeStart, rangeEnd) +
                        " 流量=" + String.format("%.1f%%", child.flowPercentage) +
                        (inRange ? " ← 选中!" : ""));

                if (inRange) return child;
            }

            // 未落入任何范围时取最后一个变体作为保底
            TrafficNode fallback = experiment.children.get(experiment.children.size() - 1);
            Log.d(TAG, indent() + "│    使用保底变体: " + fallback.id);
            return fallback;
        }

        private static double hash(String input) {
            return FxHasher.hashNormalized(input);
        }

        // --- FxHash64 实现 ---
        public static class FxHasher {
            /**
             * Deterministic 64-bit string hash. The UTF-8 bytes are folded in chunks by hashWord,
             * and hashNormalized maps the unsigned result onto [0, 1). Changing the chunking, byte
             * order or constants would move users into different ranges.
             */
            private static final long SEED64 = 0x517cc1b727220a95L;
            private static final int ROTATE = 5;

            /**
             * One round: rotate the state left by 5 bits, xor in the word, then multiply by the
             * constant. Overflow of the multiplication wraps modulo 2^64, as Java long arithmetic
             * does.
             */
            private static long hashWord(long state, long word) {
                return (Long.rotateLeft(state, ROTATE) ^ word) * SEED64;
            }

            /**
             * Reads eight bytes as a little-endian long; bytes 01 followed by seven zeros give 1.
             * Masking each byte with 0xFF stops negative bytes from sign-extending.
             */
            private static long bytesToLongLE(byte[] data, int offset) {
                return (data[offset] & 0xFFL)
                        | ((data[offset + 1] & 0xFFL) << 8)
                        | ((data[offset + 2] & 0xFFL) << 16)
                        | ((data[offset + 3] & 0xFFL) << 24)
                        | ((data[offset + 4] & 0xFFL) << 32)
                        | ((data[offset + 5] & 0xFFL) << 40)
                        | ((data[offset + 6] & 0xFFL) << 48)
                        | ((data[offset + 7] & 0xFFL) << 56);
            }

            private static int bytesToIntLE(byte[] data, int offset) {
                return (data[offset] & 0xFF)
                        | ((data[offset + 1] & 0xFF) << 8)
                        | ((data[offset + 2] & 0xFF) << 16)
                        | ((data[offset + 3] & 0xFF) << 24);
            }

            /**
             * 计算 FxHash64
             */
            public static long hash64(String str) {
                // The state starts at zero. Bytes are consumed as 8-byte little-endian words, then
                // at most one 4-byte word, then up to three single bytes, and finally one round
                // with 0xFF. Example: an 11-byte key takes one 8-byte round and three single-byte
                // rounds, because the 3 leftover bytes are fewer than 4.
                long state = 0; // seed = 0

                byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
                int pos = 0;

                // 分多次以 8 字节（64 位）为单位处理
                while (pos + 8 <= bytes.length) {
                    long block = bytesToLongLE(bytes, pos);
                    state = hashWord(state, block);
                    pos += 8;
                }

                // 分4字节（32位）处理剩余字节
                while (pos + 4 <= bytes.length) {
                    int block32 = bytesToIntLE(bytes, pos);
                    // Masked to unsigned, so a word with its top bit set is not sign-extended
                    // before mixing.
                    long block64 = block32 & 0xFFFFFFFFL;
                    state = hashWord(state, block64);
                    pos += 4;
                }

                // 分单字节处理剩余字节
                while (pos < bytes.length) {
                    long block = bytes[pos] & 0xFFL;
                    state = hashWord(state, block);
                    pos += 1;
                }

                // 结尾再混入 0xFF
                state = hashWord(state, 0xFF);
                return state;
            }

            /**
             * Treats the long as unsigned. Non-negative values map into [0, 0.5), and negative
             * ones, shifted by Long.MIN_VALUE, map into [0.5, 1). Dividing by the magnitude of
             * Long.MIN_VALUE and then by 2 scales each half. Example: 0 gives 0.0 and
             * Long.MIN_VALUE gives 0.5.
             */
            public static double hashNormalized(String str) {
                long hash = hash64(str);
                if (hash >= 0) {
                    return hash / 9223372036854775808.0 / 2.0;
                }
                return ((double) (hash - Long.MIN_VALUE) / 9223372036854775808.0) / 2.0 + 0.5;
            }
        }

        private static String indent() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < recursionDepth; i++) {
                sb.append("  ");
            }
            return sb.toString();
        }

        /**
         * A missing or JSON-null key is checked explicitly and returns null, so optional fields
         * such as serial_number and user_scope stay unset.
         */
        private static String optSafeString(JSONObject obj, String key) {
            if (obj == null || obj.isNull(key)) return null;
            return obj.optString(key, null);
        }

        // 对外暴露 user_rules 校验
        public static boolean matchUserRules(JSONObject userRules, Map<String, Object> userInfo) {
            // Lets processAB apply the same rule logic used for experiments to its default-data
            // items.
            return checkUserRules(userRules, userInfo);
        }

        // --- 树本体数据表构建与多维度上下文捕捉 ---
        public static class TrafficNode {
            /**
             * One node of the tree, typed root, group, domain, layer, experiment or variant.
             * flowPercentage and usedFlowPercentage are on a 0 to 100 scale and define the
             * half-open range [used, used + flow) that the parent's hash must hit. Constructor
             * defaults give the full range [0, 100) and empty child and whitelist lists, so
             * children is non-null for every node built here.
             */
            public String id;
            public String type;
            public float flowPercentage;
            public float usedFlowPercentage;
            public boolean isFunnel;
            /**
             * Set when the walk reaches a group or domain. logHitDomainActivations reads it for
             * domains when there are no hits.
             */
            public boolean hit;
            public JSONObject userCondition;
            public JSONObject userRules;
            public String userScope;
            /**
             * The layer id for layered experiments and "default_layer" for global ones;
             * shouldAllocate tests it.
             */
            public String parentId;
            public JSONObject configParams;
            public List<TrafficNode> children;
            public List<String> testUserCodes;

            public TrafficNode(String id, String type) {
                this.id = id;
                this.type = type;
                this.flowPercentage = 100.0f;
                this.usedFlowPercentage = 0.0f;
                this.isFunnel = false;
                this.hit = false;
                this.children = new ArrayList<>();
                this.testUserCodes = new ArrayList<>();
            }

            @Override
            public String toString() {
                // Ids are cut to 20 characters in log output.
                return String.format("[%s] id=%s flow=%.1f%% children=%d", type, id.substring(0, Math.min(20, id.length())), flowPercentage, children.size());
            }
        }

        /**
         * Where an experiment sits in the tree. Group and domain are null for global experiments
         * and for unknown layers, and the layer is the raw layer_id, which is empty for global
         * experiments.
         */
        public static class ExperimentContextInfo {
            public String flowDomainGroupCode;
            public String flowDomainCode;
            public String flowLayerCode;

            public ExperimentContextInfo(String dg, String d, String l) {
                this.flowDomainGroupCode = dg;
                this.flowDomainCode = d;
                this.flowLayerCode = l;
            }
        }

        /**
         * One hit. configParams is the variant's strategy object, passed by reference. The three
         * codes come from the walk, or in forced mode from experimentContextMap.
         */
        public static class ExperimentResult {
            public String experimentId;
            public String variantId;
            public JSONObject configParams;
            public String flowDomainGroupCode;
            public String flowDomainCode;
            public String flowLayerCode;

            public ExperimentResult(String experimentId, String variantId, JSONObject configParams,
                                    String flowDomainGroupCode, String flowDomainCode, String flowLayerCode) {
                this.experimentId = experimentId;
                this.variantId = variantId;
                this.configParams = configParams;
                this.flowDomainGroupCode = flowDomainGroupCode;
                this.flowDomainCode = flowDomainCode;
                this.flowLayerCode = flowLayerCode;
            }
        }

        /**
         * The tree root plus lookup tables filled while building: every experiment in config
         * order, each experiment's context, every domain id, and the serial number of any node
         * that has one. processAB uses the serials for its hit string.
         */
        public static class TrafficTreeContext {
            public TrafficNode root;
            public List<TrafficNode> allExperiments = new ArrayList<>();
            public Map<String, ExperimentContextInfo> experimentContextMap = new HashMap<>();
            public Set<String> allDomainCodes = new HashSet<>();
            public Map<String, String> idToSerialNumberMap = new HashMap<>();
        }

        /**
         * Builds levels in a fixed order because each level looks up the one before it: groups
         * under the root, domains under their group, optional layers under their domain or the
         * root, then experiments with their variants. flow_domain_group, flow_domain, experiment,
         * each variant_group and each domain's flow_percentage are required, and a missing one
         * returns null. Nodes whose parent id is unknown are left off the tree but stay in the
         * lookup tables.
         */
        public static TrafficTreeContext buildTreeFromJSON(JSONObject config) {
            try {
                Log.d(TAG, "开始从JSON构建流量树...");
                TrafficTreeContext context = new TrafficTreeContext();

                TrafficNode root = new TrafficNode("root", "root");
                context.root = root;

                // 域组
                JSONArray domainGroups = config.getJSONArray("flow_domain_group");
                Map<String, TrafficNode> dgMap = new HashMap<>();
                Log.d(TAG, "流量域组数量: " + domainGroups.length());
                for (int i = 0; i < domainGroups.length(); i++) {
                    JSONObject dgConfig = domainGroups.getJSONObject(i);
                    TrafficNode dg = new TrafficNode(dgConfig.getString("id"), "group");
                    String serialNumber = optSafeString(dgConfig, "serial_number");
                    // Serial numbers are optional; without one, the hit string falls back to the
                    // raw id.
                    if (serialNumber != null) context.idToSerialNumberMap.put(dg.id, serialNumber);
                    dg.userScope = optSafeString(dgConfig, "user_scope");

                    dgMap.put(dg.id, dg);
                    root.children.add(dg);
                }

                // 流量域
                JSONArray domains = config.getJSONArray("flow_domain");
                Map<String, TrafficNode> domainMap = new HashMap<>();
                Map<String, String> domainIdToDGId = new HashMap<>();
                Log.d(TAG, "流量域数量: " + domains.length());
                for (int i = 0; i < domains.length(); i++) {
                    JSONObject domainConfig = domains.getJSONObject(i);
                    TrafficNode domain = new TrafficNode(domainConfig.getString("id"), "domain");
                    String serialNumber = optSafeString(domainConfig, "serial_number");
                    if (serialNumber != null) context.idToSerialNumberMap.put(domain.id, serialNumber);
                    domain.userScope = optSafeString(domainConfig, "user_scope");
                    // Domains must give flow_percentage. Experiments and variants default to 0
                    // flow, which gives them an empty range.
                    domain.flowPercentage = (float) domainConfig.getDouble("flow_percentage");
                    domain.usedFlowPercentage = (float) domainConfig.optDouble("used_flow_percentage", 0);

                    String dgId = domainConfig.getString("domain_group_id");
                    TrafficNode parentDG = dgMap.get(dgId);
                    // A domain naming an unknown group is left off the tree but still counts in
                    // allDomainCodes, so its history and default data still apply.
                    if (parentDG != null) {
                        parentDG.children.add(domain);
                    }

                    domainMap.put(domain.id, domain);
                    domainIdToDGId.put(domain.id, dgId);
                    context.allDomainCodes.add(domain.id);
                }

                // 流量层构建
                JSONArray layers = config.optJSONArray("flow_layer");
                Map<String, TrafficNode> layerMap = new HashMap<>();
                Map<String, String> layerIdToDomainId = new HashMap<>();
                if (layers != null) {
                    Log.d(TAG, "流量层数量: " + layers.length());
                    for (int i = 0; i < layers.length(); i++) {
                        JSONObject layerConfig = layers.getJSONObject(i);
                        TrafficNode layer = new TrafficNode(layerConfig.getString("id"), "layer");
                        String serialNumber = optSafeString(layerConfig, "serial_number");
                        if (serialNumber != null) context.idToSerialNumberMap.put(layer.id, serialNumber);
                        layer.userScope = optSafeString(layerConfig, "user_scope");
                        layer.isFunnel = layerConfig.optBoolean("is_funnel", false);

                        String domainId = layerConfig.optString("flow_domain_id", "");
                        if (!domainId.isEmpty()) {
                            TrafficNode parentDomain = domainMap.get(domainId);
                            if (parentDomain != null) {
                                parentDomain.children.add(layer);
                            }
                            layerIdToDomainId.put(layer.id, domainId);
                        } else {
                            // A layer without flow_domain_id hangs off the root and is walked
                            // alongside the other root children.
                            root.children.add(layer); // 全局层
                        }

                        layerMap.put(layer.id, layer);
                    }
                }

                // 添加实验节点
                JSONArray experiments = config.getJSONArray("experiment");
                Log.d(TAG, "实验数量: " + experiments.length());

                for (int i = 0; i < experiments.length(); i++) {
                    JSONObject expConfig = experiments.getJSONObject(i);
                    TrafficNode exp = new TrafficNode(expConfig.getString("id"), "experiment");
                    String serialNumber = optSafeString(expConfig, "serial_number");
                    if (serialNumber != null) context.idToSerialNumberMap.put(exp.id, serialNumber);
                    exp.userScope = optSafeString(expConfig, "user_scope");
                    exp.flowPercentage = (float) expConfig.optDouble("flow_percentage", 0.0);
                    exp.usedFlowPercentage = (float) expConfig.optDouble("used_flow_percentage", 0.0);
                    exp.userCondition = expConfig.optJSONObject("user_condition");
                    exp.userRules = expConfig.optJSONObject("user_rules");

                    String layerId = expConfig.optString("layer_id", "");
                    String currentDomainId = null;
                    String currentDgId = null;

                    if (layerId.isEmpty()) {
                        Log.d(TAG, "  全局实验(无layer): " + exp.id);
                        // Global experiments sit directly under the root, and their
                        // "default_layer" parentId makes shouldAllocate hash them against one
                        // shared key.
                        root.children.add(exp);
                        exp.parentId = "default_layer";
                    } else {
                        TrafficNode parentLayer = layerMap.get(layerId);
                        if (parentLayer != null) {
                            parentLayer.children.add(exp);
                            exp.parentId = layerId;
                            // A layer pointing at an unknown domain still yields that domain id
                            // here, but the group lookup then gives null.
                            currentDomainId = layerIdToDomainId.get(layerId);
                            if (currentDomainId != null) {
                                currentDgId = domainIdToDGId.get(currentDomainId);
                            }
                        } else {
                            // Such an experiment is off the tree and can only be hit through
                            // forced mode, yet its context still records the given layer_id.
                            Log.w(TAG, "  实验 " + exp.id + " 的layer_id无效: " + layerId);
                        }
                    }

                    // 记录上下文 DG, Domain, 以及 Layer
                    ExperimentContextInfo contextInfo = new ExperimentContextInfo(
                            currentDgId,
                            currentDomainId,
                            layerId
                    );
                    context.experimentContextMap.put(exp.id, contextInfo);

                    // 添加变体
                    JSONArray variants = expConfig.getJSONArray("variant_group");
                    for (int j = 0; j < variants.length(); j++) {
                        JSONObject variantConfig = variants.getJSONObject(j);
                        TrafficNode variant = new TrafficNode(variantConfig.getString("id"), "variant");
                        String varSerialNumber = optSafeString(variantConfig, "serial_number");
                        if (varSerialNumber != null) context.idToSerialNumberMap.put(variant.id, varSerialNumber);
                        variant.userScope = optSafeString(variantConfig, "user_scope");
                        variant.flowPercentage = (float) variantConfig.optDouble("flow_percentage", 0.0);
                        variant.usedFlowPercentage = (float) variantConfig.optDouble("used_flow_percentage", 0.0);
                        // The variant's "strategy" object is the config applied on a hit, and
                        // test_user_codes supplies its whitelist.
                        variant.configParams = variantConfig.optJSONObject("strategy");

                        // 提取测试用户限制名单
                        JSONArray testUsersJSON = variantConfig.optJSONArray("test_user_codes");
                        if (testUsersJSON != null) {
                            for (int k = 0; k < testUsersJSON.length(); k++) {
                                variant.testUserCodes.add(testUsersJSON.getString(k));
                            }
                        }

                        exp.children.add(variant);
                    }

                    context.allExperiments.add(exp);
                }

                Log.d(TAG, "流量树构建完成");
                return context;

            } catch (JSONException e) {
                Log.e(TAG, "Error building tree from JSON", e);
                return null;
            }
        }
    }

    // ==========================================
    // 3. 暴露对外结果接口及处理包
    // ==========================================
    public static class ProcessABResult {
        /**
         * domainDefaultData maps keys to default values, abData maps keys to {"val", "vid"}
         * objects taken from hit variants, and hitResultStr is the comma-joined hit summary.
         */
        public JSONObject domainDefaultData;
        public JSONObject abData;
        public String hitResultStr;

        public ProcessABResult(JSONObject domainDefaultData, JSONObject abData, final String hitResultStr) {
            this.domainDefaultData = domainDefaultData;
            this.abData = abData;
            this.hitResultStr = hitResultStr;
        }
    }

    public static String getDebugConfigValue(String key) {
        return getDebugValue(key);
    }

    /**
     * Returns an empty string when there is no debug block or key; callers treat empty as no
     * override.
     */
    private static String getDebugValue(String key) {
        if (debugConfig == null) {
            return "";
        }
        return debugConfig.optString(key, "");
    }

    /**
     * Copies every debug key into the user map, overwriting real values, including domain_group
     * and domain. userInfo calls it last on every path, so debug values always win.
     */
    private static void applyDebugUserInfo(Map<String, Object> userInfo) {
        if (debugConfig == null) {
            return;
        }
        Iterator<String> keys = debugConfig.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = debugConfig.opt(key);
            userInfo.put(key, value);
            Log.d(TAG, "AB debug " + key + ": " + value);
        }
    }

    /**
     * Order matters. The first-version keys are stored only when absent, then the new-user flag is
     * evaluated, then debugConfig is set before processAB so debug forcing applies. Any failure,
     * such as a missing asset leaving json null, is only logged, and IvyABManager is not updated.
     */
    public static void initWithContext(final Context context) {
        Log.i(TAG, "========== AB测试初始化开始 ==========");
        try {
            // 第一次安装时
            if (!LocalStorage.Instance.containsKey("_sdk_first_app_version_")) {
                LocalStorage.Instance.encodeString("_sdk_first_app_version_", Util.versionName());
            }
            if (!LocalStorage.Instance.containsKey("_sdk_first_app_vc_")) {
                LocalStorage.Instance.encodeLong("_sdk_first_app_vc_", Util.versionCode());
            }

            long sdkFirstTime = LocalStorage.Instance.decodeLong("_sdk_first_time_", 0L);
            // One day in milliseconds. With no stored first time, the default 0 makes the
            // difference far larger than a day, so the flag stays false.
            long day = 24 * 60 * 60 * 1000;
            if (System.currentTimeMillis() - sdkFirstTime < day) {
                isNewUserSession = true;
            }
            String json = loadAssets(context, "ab_test_config.json");
            JSONObject config = new JSONObject(json);
            debugConfig = config.optJSONObject("debug");
            ProcessABResult result = processAB(context, config);
            IvyABManager.getInstance().setDefaultExperimentAbData(result.domainDefaultData, result.abData, result.hitResultStr);

        } catch (Exception e) {
            Log.e(TAG, "parse ab.json failed");
        }

        Log.i(TAG, "========== AB测试初始化完成 ==========");
    }

    /**
     * Reads the whole asset as text, then tries EncryptUtil.decrypt. A non-null result is
     * Brotli-decompressed and returned; otherwise the text is returned unchanged, so both encoded
     * and plain configs load. Any exception returns null.
     */
    private static String loadAssets(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String encodeValue = new String(buffer);
            String decodeValue = encodeValue;
            String decrypt = EncryptUtil.decrypt(encodeValue);
            if (decrypt != null) {
                decodeValue = BrotliDecompressor.decompress(false, decrypt);
            }
            return decodeValue;
        } catch (Exception e) {
            Log.e(TAG, "read assets " + fileName + " failed;" + e.getMessage());
            return null;
        }
    }

    /**
     * Nulls become empty strings, so every property is present in the sdk_ab_activation event.
     */
    private static void logAbActivation(String flowDomainGroupCode, String flowDomainCode, String flowLayerCode,
                                        String experimentCode, String variantCode) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("flow_domain_group_code", flowDomainGroupCode == null ? "" : flowDomainGroupCode);
        properties.put("flow_domain_code", flowDomainCode == null ? "" : flowDomainCode);
        properties.put("flow_layer_code", flowLayerCode == null ? "" : flowLayerCode);
        properties.put("experiment_code", experimentCode == null ? "" : experimentCode);
        properties.put("variant_code", variantCode == null ? "" : variantCode);
        IvyTrack.getInstance().logEvent("sdk_ab_activation", "common", "sdk", properties);
    }

    /**
     * Called only when there were no hits. Reports each group and domain pair the walk reached,
     * with empty layer, experiment and variant codes. In forced mode no walk happens, so no domain
     * is marked.
     */
    private static void logHitDomainActivations(ABTestAllocator.TrafficTreeContext context) {
        if (context == null || context.root == null || context.root.children == null) {
            return;
        }
        for (ABTestAllocator.TrafficNode node : context.root.children) {
            if (!"group".equals(node.type) || node.children == null) {
                continue;
            }
            for (ABTestAllocator.TrafficNode domain : node.children) {
                if ("domain".equals(domain.type) && domain.hit) {
                    logAbActivation(node.id, domain.id, "", "", "");
                }
            }
        }
    }

    /**
     * Each item needs a non-empty key, and its user_rules, when present, must match. The value is
     * stored as parsed, so a later matching item with the same key overwrites an earlier one.
     * Example: global sets "speed" to 1 and domain d1 sets it to 2, so users in d1 get 2.
     */
    private static void parseDefaultArray(JSONArray array, Map<String, Object> userInfo, JSONObject outDomainDefaultData) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;

            String key = obj.optString("key");
            if (key == null || key.isEmpty()) continue;

            // 解析 user_rules
            boolean userRulesMatched = true;
            if (obj.has("user_rules") && !obj.isNull("user_rules")) {
                JSONObject userRules = obj.optJSONObject("user_rules");
                userRulesMatched = ABTestAllocator.matchUserRules(userRules, userInfo);
            }

            if (userRulesMatched) {
                try {
                    // 直接存储解析后的 Object
                    Object value = obj.opt("value");
                    outDomainDefaultData.put(key, value);
                } catch (org.json.JSONException e) {
                    Log.e(TAG, "解析 default 数据异常", e);
                }
            }
        }
    }

    // --------------- 处理流程 -----------------
    private static ProcessABResult processAB(Context context, JSONObject config) {
        // Runs the pipeline in order: load history, build the tree, migrate, allocate or replay
        // forced variants, collect active domains, apply default data, record hits and events,
        // rewrite history, then build the hit string.
        JSONObject domainDefaultData = new JSONObject();
        JSONObject abData = new JSONObject();

        String userCode = Util.roleId();  // ab 根据 role id 进行计算

        Log.i(TAG, "========== 开始处理AB测试 ==========");
        Log.i(TAG, "用户ID: " + userCode);

        // 加载并还原老用户的隔离机制历史流水
        Set<String> allocatedHistory = ABHistory.loadHistory();

        // 构建流量树
        ABTestAllocator.TrafficTreeContext treeContext = ABTestAllocator.buildTreeFromJSON(config);
        // 将旧格式的历史记录迁移为带类型的记录
        ABHistory.migrateHistory(allocatedHistory, treeContext);

        List<ABTestAllocator.ExperimentResult> hits;
        // Forced mode is set by the stored marker. hasForcedVariant tells whether explicit forced
        // keys exist, which decides whether the history fallback below is used.
        boolean isForcedMode = ABHistory.isForcedMode(allocatedHistory);
        boolean hasForcedVariant = ABHistory.hasForcedVariant(allocatedHistory);
        if (isForcedMode) {
            Log.i(TAG, "检测到独占激活标记，跳过常规分流分配");
            hits = new ArrayList<>();
            for (ABTestAllocator.TrafficNode exp : treeContext.allExperiments) {
                if (exp.children != null) {
                    for (ABTestAllocator.TrafficNode var : exp.children) {
                        boolean isForcedVariant = ABHistory.isForcedVariant(allocatedHistory, exp.id, var.id);
                        // Without forced keys, a variant is also replayed when both its bare
                        // experiment id and bare variant id are in history; typed keys do not
                        // count here.
                        boolean isLockedByHistory = !hasForcedVariant && allocatedHistory.contains(exp.id) && allocatedHistory.contains(var.id);
                        if (isForcedVariant || isLockedByHistory) {
                            ABTestAllocator.ExperimentContextInfo ctxInfo = treeContext.experimentContextMap.get(exp.id);
                            hits.add(new ABTestAllocator.ExperimentResult(
                                    exp.id, var.id, var.configParams,
                                    ctxInfo != null ? ctxInfo.flowDomainGroupCode : null,
                                    ctxInfo != null ? ctxInfo.flowDomainCode : null,
                                    ctxInfo != null ? ctxInfo.flowLayerCode : null
                            ));
                        }
                    }
                }
            }
        } else {
            // userInfo is refreshed so rules see current attributes and debug overrides.
            hits = ABTestAllocator.allocate(userCode, treeContext, userInfo(context, true), allocatedHistory);
        }

        // 收集当前生效过的全部有效 domainCodes
        HashSet<String> activeDomains = new HashSet<>();
        // Runs after allocation so it includes the domains recorded during this walk, as well as
        // legacy bare domain ids.
        ABHistory.collectDomains(allocatedHistory, treeContext, activeDomains);

        Log.i(TAG, "========== AB测试分配结果 ==========");
        Log.i(TAG, "总共命中 " + hits.size() + " 个实验/分支" + (isForcedMode ? " (Forced)" : ""));

        JSONObject defaultArray = config.optJSONObject("default");
        // Hit domains are added too, which matters in forced mode, where no walk recorded them.
        for (ABTestAllocator.ExperimentResult hit : hits) {
            if (hit.flowDomainCode != null && !hit.flowDomainCode.isEmpty()) {
                activeDomains.add(hit.flowDomainCode);
            }
        }

        // A second forced refresh. Because ram is now cached, it reloads only the attribution, ad
        // value, bx and country fields.
        Map<String, Object> checkUserInfo = userInfo(context, true);
        // 用 checkUserInfo 来匹配 user_rules
        if (defaultArray != null) {
            // 全局默认静态数据解析
            parseDefaultArray(defaultArray.optJSONArray("global"), checkUserInfo, domainDefaultData);
            // 当前生效的 domain 的专属配置
            for (String d : activeDomains) {
                // Domain arrays are applied after the global one, so domain values override global
                // values with the same key. Between domains, the order follows HashSet iteration.
                parseDefaultArray(defaultArray.optJSONArray(d), checkUserInfo, domainDefaultData);
            }
        }

        // 记录命中历史、上报激活事件并组装实验配置
        try {
            // The new history holds only this run's hits, so experiments that are no longer hit
            // are forgotten when it is saved.
            HashSet<String> newEntries = new HashSet<>();
            for (ABTestAllocator.ExperimentResult hit : hits) {

                ABHistory.recordResult(newEntries, hit);

                Log.i(TAG, "✅ Experiment: " + hit.experimentId);
                Log.i(TAG, "   Variant: " + hit.variantId);
                Log.i(TAG, "   Context:");
                Log.i(TAG, "     - DomainGroup: " + (hit.flowDomainGroupCode != null ? hit.flowDomainGroupCode : "N/A"));
                Log.i(TAG, "     - Domain: " + (hit.flowDomainCode != null ? hit.flowDomainCode : "N/A"));
                Log.i(TAG, "     - Layer: " + (hit.flowLayerCode != null ? hit.flowLayerCode : "N/A"));

                logAbActivation(hit.flowDomainGroupCode, hit.flowDomainCode, hit.flowLayerCode,
                        hit.experimentId, hit.variantId);

                if (hit.configParams != null) {
                    Log.i(TAG, "   Config: " + hit.configParams.toString());

                    // 当前实验组内配置单独拼找出来
                    JSONObject current = hit.configParams;
                    Iterator<String> keys = current.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        Object val = current.get(key);

                        // Each strategy key becomes {"val": value, "vid": variantId}. When two
                        // hits set the same key, the later hit in walk order wins.
                        JSONObject abItem = new JSONObject();
                        abItem.put("val", val);
                        abItem.put("vid", hit.variantId);
                        abData.put(key, abItem);
                    }
                }
            }

            if (hits.isEmpty()) {
                logHitDomainActivations(treeContext);
            }

            // 保留历史记录中的 Domain
            for (String existingNode : allocatedHistory) {
                // Only bare legacy domain ids are carried over, as typed keys. Typed domain
                // entries recorded during the walk are not copied into newEntries.
                if (treeContext.allDomainCodes.contains(existingNode)) {
                    ABHistory.recordNode(newEntries, "domain", existingNode);
                }
            }

            // 写入当前上下集合重新生成记录流数据
            if (isForcedMode) {
                // Every replayed hit, including those matched through history, is saved as a
                // forced key alongside the marker, so forced mode stays on for later runs.
                Set<String> forcedEntries = ABHistory.createForcedSet();
                for (ABTestAllocator.ExperimentResult hit : hits) {
                    ABHistory.forceVariant(forcedEntries, hit.experimentId, hit.variantId);
                }
                ABHistory.saveHistory(forcedEntries);
            } else {
                ABHistory.saveHistory(newEntries);
            }

            Log.i(TAG, "====================================");
            Log.i(TAG, "提取 Domain 兜底配置:");
            Log.i(TAG, domainDefaultData.toString(2));
            Log.i(TAG, "最终覆盖后实验配置:");
            Log.i(TAG, abData.toString(2));
        }  catch (org.json.JSONException e) {
            Log.e(TAG, "构建返回结果时出错", e);
        }

        // 从 treeContext 获取所有的序列号掩码动态映射
        List<String> idList = new ArrayList<>();
        Set<String> returnedDomains = new HashSet<>();
        for (ABTestAllocator.ExperimentResult hit : hits) {
            // Each hit becomes "domain-experiment-variant", using serial numbers where known and
            // ids otherwise, with "??" for a missing domain. Example: serials D2, E5 and V1 give
            // "D2-E5-V1".
            String domainSerial = treeContext.idToSerialNumberMap.get(hit.flowDomainCode);
            if (domainSerial == null || domainSerial.isEmpty()) {
                domainSerial = (hit.flowDomainCode != null && !hit.flowDomainCode.isEmpty()) ? hit.flowDomainCode : "??";
            }

            String expSerial = treeContext.idToSerialNumberMap.get(hit.experimentId);
            if (expSerial == null || expSerial.isEmpty()) {
                expSerial = hit.experimentId != null ? hit.experimentId : "";
            }

            String varSerial = treeContext.idToSerialNumberMap.get(hit.variantId);
            if (varSerial == null || varSerial.isEmpty()) {
                varSerial = hit.variantId != null ? hit.variantId : "";
            }

            String recordStr = domainSerial + "-" + expSerial + "-" + varSerial;
            idList.add(recordStr);

            if (hit.flowDomainCode != null) {
                returnedDomains.add(hit.flowDomainCode);
            }
        }

        // 补充没有命中实验的已生效 Domain
        for (String activeDomain : activeDomains) {
            // Active domains with no hit are listed as "<serial or id>-??-??".
            if (!returnedDomains.contains(activeDomain)) {
                String domainMask = treeContext.idToSerialNumberMap.get(activeDomain);
                if (domainMask == null || domainMask.isEmpty()) {
                    domainMask = activeDomain;
                }
                idList.add(domainMask + "-??-??");
            }
        }

        String hitResultStr = TextUtils.join(",", idList);

        Log.i(TAG, "命中实验的结果: " + hitResultStr);
        return new ProcessABResult(domainDefaultData, abData, hitResultStr);
    }

    /**
     * Without forceRefresh, a non-empty cache is reused as it is. A refresh always reloads
     * attribution, ad value, bx ids and country code. The other fields are loaded only once,
     * because the presence of ram marks a completed full load. Debug values are applied last on
     * every path.
     */
    public static Map<String, Object> userInfo(Context context, boolean forceRefresh) {
        if (!forceRefresh && userInfoCache.size() > 0) {
            applyDebugUserInfo(userInfoCache);
            return userInfoCache;
        }
        // 缓存的安装归因数据
        try {
            // When no attribution is stored, "{}" is parsed, and each field becomes an empty
            // string through optString.
            String cache_install_data = LocalStorage.Instance.decodeString("cache_install_data", "{}");
            JSONObject record = new JSONObject(cache_install_data);
            userInfoCache.put("ad_id", record.optString("ad_id"));
            userInfoCache.put("ad_name", record.optString("ad_name"));
            userInfoCache.put("ad_type", record.optString("ad_type"));
            userInfoCache.put("adset_id", record.optString("adset_id"));
            userInfoCache.put("adset_name", record.optString("adset_name"));
            userInfoCache.put("campaign_id", record.optString("campaign_id"));
            userInfoCache.put("campaign_name", record.optString("campaign_name"));
            userInfoCache.put("media_channel", record.optString("media_channel"));
            userInfoCache.put("media_source", record.optString("media_source"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 广告 value
        userInfoCache.put("ad_value", LocalStorage.Instance.decodeString("_sdk_ad_value_", "unset"));

        userInfoCache.put("bx", LocalStorage.Instance.decodeString("_bx_id_", ""));

        // 历史用户 bx
        userInfoCache.put("old_bx", LocalStorage.Instance.decodeString("_old_bx_id_", ""));

        // 国家代码
        String countryCode = Util.countryCode();
        Log.e(TAG, "country code " + countryCode);
        userInfoCache.put("country_code", countryCode);


        // ram is written near the end of a full load, so its presence means install date, tags and
        // device fields are already cached and are not recomputed.
        if (userInfoCache.containsKey("ram")) {

            applyDebugUserInfo(userInfoCache);
            return userInfoCache;
        }

        // 装机日期
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long installedDate = packageInfo.firstInstallTime;
            TimeUtil timeUtil = new TimeUtil(installedDate);
            userInfoCache.put("installed_date", timeUtil.getUtcTimeStr());

            // 解析服务器返回的user tags值
            String userTagsString = LocalStorage.Instance.decodeString("sdk_cache_user_tags", "{}");
            JSONObject ob = new JSONObject(userTagsString);
            Log.e(TAG, "服务器给的user tags: " + userTagsString);

            Iterator<String> keys = ob.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = ob.opt(key);
                if (value == null) continue;

                // Each group name becomes its own attribute set to "1", which event_condition or
                // eq filters can test. The value may be a JSON array or its text.
                if ("lumina_user_group".equals(key)) {
                    try {
                        JSONArray arr = (value instanceof JSONArray) ? (JSONArray) value : new JSONArray(value.toString());
                        for (int i = 0; i < arr.length(); i++) {
                            String tagVal = arr.optString(i);
                            if (tagVal != null && !tagVal.isEmpty()) {
                                userInfoCache.put(tagVal, "1");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Parse lumina_user_group failed", e);
                    }
                } else if ("lumina_user_tag".equals(key)) {
                    try {
                        JSONArray arr = (value instanceof JSONArray) ? (JSONArray) value : new JSONArray(value.toString());
                        for (int i = 0; i < arr.length(); i++) {
                            String tagVal = arr.optString(i);
                            if (tagVal != null && !tagVal.isEmpty()) {
                                // Tags split at the last underscore: "level_12" becomes level =
                                // "12", and "vip" becomes vip = "1". "_x", whose underscore is at
                                // index 0, is kept whole as "_x" = "1".
                                int lastIndex = tagVal.lastIndexOf('_');
                                if (lastIndex > 0) {
                                    String actualKey = tagVal.substring(0, lastIndex);
                                    String actualValue = tagVal.substring(lastIndex + 1);
                                    userInfoCache.put(actualKey, actualValue);
                                } else {
                                    userInfoCache.put(tagVal, "1");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Parse lumina_user_tag failed", e);
                    }
                } else {
                    // Any other tag key is stored as its text.
                    userInfoCache.put(key, value.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 安卓系统版本
        userInfoCache.put("android_version", android.os.Build.VERSION.RELEASE);
        // Some attributes are stored as numbers rather than strings. Numeric filters parse their
        // text, and string filters compare it.
        userInfoCache.put("android_api_version", android.os.Build.VERSION.SDK_INT);

        // 版本号
        userInfoCache.put("app_version", Util.versionCode());

        // 内存
        userInfoCache.put("ram", Util.byte2GB(Util.totalMemory()));

        // 登录平台
        userInfoCache.put("platform", LocalStorage.Instance.decodeString("_sdk_login_platform_", ""));

        // os 版本
        userInfoCache.put("os_version", AndroidVersionUtils.getAndroidMajorVersion());
        userInfoCache.put("network_type", CheckConfigHelper.getNetworkType(context));
        userInfoCache.put("carrier", DeviceUtil.getCarrier(context));
        userInfoCache.put("language", Locale.getDefault().getLanguage());
        userInfoCache.put("cores", Runtime.getRuntime().availableProcessors());
        userInfoCache.put("device_model", android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL);

        // 为已付费用户打标
        userInfoCache.put("paying_user", LocalStorage.Instance.decodeString("_paying_user_", "0"));

        // 第一个app版本号
        userInfoCache.put("first_app_version", LocalStorage.Instance.decodeString("_sdk_first_app_version_", ""));

        // 第一个app的 versionCode
        userInfoCache.put("first_app_version_code", LocalStorage.Instance.decodeLong("_sdk_first_app_vc_", 0L));

        // 是否新用户
        userInfoCache.put("is_new_user", isNewUserSession ? "1" : "0");
        applyDebugUserInfo(userInfoCache);
        Log.d(TAG, "final country code " + userInfoCache.get("country_code"));
        return userInfoCache;

    }
}
