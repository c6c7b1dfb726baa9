package com.drademex.app.executor

import com.drademex.app.crash.CrashReporter
import com.mivaria.lib.libussd.IUSSDApi
import com.mivaria.lib.libussd.USSDManager
import com.mivaria.lib.libussd.UssdLog

/**
 * Steers one USSD session through a flow config.
 *
 * Driven by IUSSDApi callbacks. Flows without screen specs run step by step through
 * each step's actions (regex matching and extraction plus `${...}` templating); flows
 * with screen specs match every carrier screen against its step before replying.
 * Outcomes are reported through FlowEvents.
 */
class FlowHandler(
    private val data: Map<String, Any?>,
    private val config: ConfigRoot,
    private val events: FlowEvents,
    private val ussdApi: IUSSDApi,
    private val trace: (String) -> Unit = UssdLog::i,
    // Debug log.
    private val log: (String) -> Unit = ::debugLog,
) : USSDManager.IUSSDSessionHandler {
    private val extractedVars = HashMap<String, Any?>()
    private var stepIndex = 0
    private var finished = false

    /** Whether any step of the flow has a `screen:` spec. */
    private val templated: Boolean

    /** Steps whose `when` holds for [data], in order. */
    private val steps: List<StepConfig>

    /** Each step's compiled screen checks, if it has a screen. */
    private val screens: List<ScreenChecks?>

    /** Per step: values captured from its screen, keyed by placeholder name, and its
     * rows, keyed by row key, one match per matching line after the first. */
    private val captures = HashMap<String, Map<String, Any>>()

    /** Per step: placeholders its screen did not show. Outputs naming them are
     * dropped. */
    private val missing = HashMap<String, Set<String>>()

    /** Set once a reply carrying the PIN was sent. */
    private var pinSent = false

    /** The first confirming step after the step that replies with the PIN, or -1. */
    private val carrierConfirm: Int

    /** True while the step at [carrierConfirm] is shown and not yet answered. */
    private var awaitingCarrierConfirm = false

    private val flowConfig: FlowConfig

    /** The last screen the carrier showed, handed to any failure page. */
    private var lastScreen: String? = null

    init {
        if (config.schema > SUPPORTED_SCHEMA_VERSION) throw Exception("unsupported config schema version: ${config.schema}")

        val flowName = (data["flowName"] as? String) ?: data["flowName"].toString()
        log("Processing flow: $flowName")

        flowConfig = resolveFlow(flowName, config.flows)
        log("Found flow config: ${flowConfig.id}-${flowConfig.name}")

        // Inputs on a refused network stop the flow.
        for ((field, definition) in flowConfig.inputs.orEmpty()) {
            val row = data[field] as? Map<*, *>
            if (row?.get("network") in definition.refuseNetworks) {
                throw Exception("$field: ${row?.get("network")} numbers are refused")
            }
        }

        steps = flowConfig.steps.filter { Condition.allHold(Condition.parseAll(it.`when`), data) }
        screens = steps.map { it.screen?.let { screen -> ScreenChecks(screen) } }
        templated = flowConfig.steps.any { it.screen != null }

        // The first confirming step after the step that replies with the PIN, or -1.
        carrierConfirm = steps.indexOfFirst { it.reply != null && repliesPin(it.reply, flowConfig.inputs.orEmpty()) }
            .let { pin -> if (pin == -1) -1 else steps.indices.firstOrNull { it > pin && steps[it].confirm != null } ?: -1 }
    }

    /**
     * Handles the latest response based on the current step.
     */
    private fun processResponse(response: String, stepConfig: StepConfig) {
        if (stepIndex == 0) events.responseReceived()
        log("Processing response: $response")

        for (actionConfig in stepConfig.actions) {
            val vars = HashMap<String, Any?>()
            vars.putAll(config.vars)
            vars.putAll(flowConfig.vars)
            vars.putAll(stepConfig.vars)
            vars.putAll(actionConfig.vars)
            vars.putAll(extractedVars)
            vars["inputs"] = data
            vars["response"] = response

            log("Processing action: ${actionConfig.type} - ${actionConfig.value}")
            trace("flow action ${actionConfig.type}")

            val ok: Boolean = try {
                when (actionConfig.type) {
                    "match" -> processMatchAction(response, actionConfig, vars)
                    "extract" -> processExtractAction(response, actionConfig, vars)
                    "respond" -> processRespondAction(response, actionConfig, vars)
                    "anticipate" -> processAnticipateAction(response, actionConfig, vars)
                    "end" -> processEndAction(response, actionConfig, vars)
                    "success" -> processSuccessAction(response, actionConfig, vars)
                    "fail" -> processFailAction(response, actionConfig, vars)
                    else -> throw Exception("unsupported action: ${actionConfig.type}")
                }
            } catch (e: TemplateException) {
                // A flow template that cannot be filled fails the session rather than
                // crashing it.
                log("Template error: ${e.message}")
                trace("flow template error")
                CrashReporter.record(e, "Filling a flow template")
                failSession("Flow error: ${e.message}")
                return
            }

            if (!ok) {
                log("Action failed")
                trace("flow action ${actionConfig.type} failed on=${actionConfig.on.failed}")
                when (actionConfig.on.failed) {
                    "skipAction" -> {
                        log("Skipping failed action")
                        continue
                    }
                    "skipStep" -> {
                        log("Skipping failed step")
                        stepIndex++
                        onResponse(response)
                    }
                }
                return
            }
        }

        stepIndex++
        log("Completed processing")
    }

    // IUSSDSessionHandler implementation

    override fun onResponse(message: String) {
        log("onResponse: $message, stepIndex: $stepIndex")
        trace("flow onResponse step=$stepIndex textLength=${message.length}")
        if (finished) return
        lastScreen = message
        if (templated) {
            processScreen(message, sessionOpen = true)
            return
        }
        val stepConfig = steps.getOrNull(stepIndex)
        if (stepConfig == null) {
            failSession(template("Unexpected Response:\n\n${'$'}response", mapOf("response" to message)))
            return
        }
        processResponse(message, stepConfig)
    }

    override fun onEnd(message: String) {
        log("onEnd: $message")
        trace("flow onEnd step=$stepIndex textLength=${message.length}")
        if (finished) return
        lastScreen = message
        if (templated) {
            processScreen(message, sessionOpen = false)
            return
        }
        // A session ending on its first screen is a carrier refusal. A flow that
        // requires all steps fails when it ends before the last one.
        if (stepIndex == 0 && steps.isNotEmpty()) {
            carrierError(message)
            return
        }
        if (flowConfig.requireAllSteps && stepIndex < steps.size) {
            events.failed("Failed", message)
            return
        }
        processResponse(message, flowConfig.onEnd)
    }

    override fun onCarrierDialog() {
        events.carrierDialog()
    }

    override fun onFailed(message: String) {
        log("onFailed: $message")
        trace("flow onFailed")
        if (finished) return
        // Once committed the outcome is unknown, so the session is aborted rather
        // than failed.
        if (committed()) {
            abort(message)
        } else {
            finished = true
            events.failed("Error", message)
        }
    }

    /**
     * Cancels the session; returns whether the PIN was already sent.
     */
    fun cancel(): Boolean {
        if (!finished) {
            finished = true
            ussdApi.fail("Cancelled")
        }
        return pinSent
    }

    // Templates

    private fun template(source: String, vars: Map<String, Any?>): String = Template.render(source, vars)

    private fun failSession(message: String) {
        if (!ussdApi.fail(message)) onFailed(message)
    }

    // Action handlers

    private fun processMatchAction(response: String, action: ActionConfig, vars: Map<String, Any?>): Boolean {
        log("processMatchAction: ${action.value} on $response")

        val regex = Regex(template(action.value, vars))
        return if (regex.find(response) != null) {
            log("processMatchAction: matched")
            true
        } else {
            log("processMatchAction: no match")
            if (action.on.failed != "skipAction" && action.on.failed != "skipStep") {
                log("processMatchAction: fail")
                failSession(template(action.msg, vars))
            } else {
                log("processMatchAction: ${action.on.failed}")
            }
            false
        }
    }

    private fun processExtractAction(response: String, action: ActionConfig, vars: Map<String, Any?>): Boolean {
        log("processExtractAction: ${action.value} on $response")

        val regex = Regex(template(action.value, vars))
        val match = regex.find(response)
        return if (match != null) {
            log("processExtractAction: matched")
            val groups = mutableListOf<String>()
            for (group in match.groups) {
                groups.add(group?.value ?: "")
            }
            extractedVars[action.setVar] = groups
            true
        } else {
            log("processExtractAction: no match")
            if (action.on.failed != "skipAction" && action.on.failed != "skipStep") {
                log("processExtractAction: fail")
                failSession(template(action.msg, vars))
            } else {
                log("processExtractAction: ${action.on.failed}")
            }
            false
        }
    }

    private fun processRespondAction(response: String, action: ActionConfig, vars: Map<String, Any?>): Boolean {
        log("processRespondAction: ${action.value}")
        ussdApi.respond(template(action.value, vars))
        return true
    }

    private fun processAnticipateAction(response: String, action: ActionConfig, vars: Map<String, Any?>): Boolean {
        log("processAnticipateAction")
        ussdApi.anticipate(this)
        return true
    }

    private fun processEndAction(response: String, action: ActionConfig, vars: Map<String, Any?>): Boolean {
        log("processEndAction: ${action.value}")
        ussdApi.end(template(action.value, vars))
        return true
    }

    private fun processSuccessAction(response: String, action: ActionConfig, vars: Map<String, Any?>): Boolean {
        log("processSuccessAction: ${action.value}")
        events.ended("Success", template(action.value, vars), outputs(vars))
        return true
    }

    private fun processFailAction(response: String, action: ActionConfig, vars: Map<String, Any?>): Boolean {
        log("processFailAction: ${action.value}")
        events.failed("Failed", template(action.value, vars))
        return true
    }

    /**
     * Matches a screen against its step, checks every value it shows, and only then
     * replies; any mismatch aborts the session before the reply is sent.
     */
    private fun processScreen(message: String, sessionOpen: Boolean) {
        if (stepIndex == 0) events.responseReceived()
        val screen = Normalize.screen(message)
        val lines = screen.lines()

        val taken = matchStep(lines.first())
        if (taken == null) {
            unmatched(message, sessionOpen)
            return
        }
        log("Matched step $taken")
        trace("flow step matched index=$taken")
        stepIndex = taken
        if (taken == carrierConfirm) awaitingCarrierConfirm = true

        val stepConfig = steps[taken]
        val spec = screens[taken]!!

        stepConfig.reply?.let { reply ->
            // Only a menu showing this step's option line is answered.
            stepConfig.option?.let { option ->
                val vars = config.vars + flowConfig.vars + stepConfig.vars + ("inputs" to data)
                val (optionItem, optionLabel) = try {
                    template(reply, vars) to template(option, vars)
                } catch (e: TemplateException) {
                    log("Template error: ${e.message}")
                    trace("flow template error")
                    CrashReporter.record(e, "Filling a flow template")
                    abort("Flow error: ${e.message}")
                    return
                }
                if (!hasOptionLine(lines, optionItem, optionLabel)) {
                    abort("The carrier menu has no option $optionItem $optionLabel" + cancelled())
                    return
                }
            }
        }

        val shown = mutableListOf<Pair<ScreenTemplate.Placeholder, String>>()

        // The screen's first line is the one that matched this step.
        spec.match.match(lines.first())!!.let { s -> processScreenCapture(shown, spec.match, s) }

        missing[stepConfig.name] = emptySet()
        for ((template, optional) in spec.extract.map { it to false } + spec.ifShown.map { it to true }) {
            // Every line of the screen is tried against the template.
            val variants = lines.mapNotNull(template::match)
            if (variants.isEmpty()) {
                if (!optional && template.placeholders.any {
                        it.name in stepConfig.expect || flowConfig.movesMoney &&
                            it.link?.startsWith("\$inputs.") == true
                    }
                ) {
                    abort("The carrier did not show the ${template.placeholders.joinToString(", ") { it.name }}" + cancelled())
                    return
                }
                missing[stepConfig.name] = missing[stepConfig.name].orEmpty() + template.placeholders.map { it.name }
                continue
            }
            for (placeholder in template.placeholders) {
                if (variants.any { !Normalize.same(placeholder.kind, it.getValue(placeholder.name), variants.first().getValue(placeholder.name)) }) {
                    abort("The carrier showed more than one ${placeholder.name}" + cancelled())
                    return
                }
            }
            // All matching lines agree, so the first one is captured.
            processScreenCapture(shown, template, variants.first())
        }

        // Rows come after the named captures, so a row under the same key wins.
        val rows = spec.rows.mapValues { (_, row) -> lines.drop(1).mapNotNull(row::match) }
        captures[stepConfig.name] = shown.associate { it.first.name to it.second } + rows

        val vars = config.vars + flowConfig.vars + stepConfig.vars + ("screens" to captures.toMap()) + ("inputs" to data) + ("response" to message)

        try {
        // A linked placeholder must show the value its link fills in to.
        for ((placeholder, screenValue) in shown) {
            val link = placeholder.link ?: continue
            val expected = template(link, vars)
            if (!Normalize.same(placeholder.kind, screenValue, expected)) {
                abort(mismatch(placeholder.name, if (link.startsWith("\$inputs.")) "you entered" else "on an earlier screen"))
                return
            }
        }

        // Each expected value must be shown as its template fills in.
        for ((name, valueTemplate) in stepConfig.expect) {
            val (placeholder, screenValue) = shown.firstOrNull { it.first.name == name }
                ?: run {
                    abort("The carrier did not show the $name" + cancelled())
                    return
                }
            if (!Normalize.same(placeholder.kind, screenValue, template(valueTemplate, vars))) {
                abort(mismatch(name, "you entered"))
                return
            }
        }

        // Values a later step's confirmation recorded for this step must match what
        // this screen shows.
        if (!showsConfirmedEarlier(taken, shown)) {
            abort("The details changed since you confirmed" + cancelled())
            return
        }

        stepConfig.confirm?.let { confirm ->
            val confirmed = data[stepConfig.name] as Map<*, *>?
            if (confirmed == null) {
                askToConfirm(stepConfig, confirm, shown, vars)
                return
            }
            if (!showsConfirmed(shown, confirmed)) {
                abort("The details changed since you confirmed" + cancelled())
                return
            }
        }

        if (stepConfig.success) {
            val outputs = outputs(vars)
            finished = true
            events.ended("Success", message, outputs)
            ussdApi.end(message)
            return
        }

        if (!sessionOpen) {
            abort(template("Unexpected Response:\n\n${'$'}response", mapOf("response" to message)))
            return
        }

        // A reply naming the PIN marks the point of commitment. Everything up to here
        // was verified before anything was sent.
        val reply = stepConfig.reply!!
        if (repliesPin(reply, flowConfig.inputs.orEmpty())) pinSent = true
        if (taken == carrierConfirm) awaitingCarrierConfirm = false

        val responded = ussdApi.respond(template(reply, vars))
        stepIndex++
        if (!responded && !finished) abort("The carrier did not take the reply")
        } catch (e: TemplateException) {
            log("Template error: ${e.message}")
            trace("flow template error")
            CrashReporter.record(e, "Filling a flow template")
            abort("Flow error: ${e.message}")
        }
    }

    /**
     * Adds each placeholder of [spec] with its value from [values] to [shown].
     */
    private fun processScreenCapture(shown: MutableList<Pair<ScreenTemplate.Placeholder, String>>, spec: ScreenTemplate, values: Map<String, String>) {
        for (placeholder in spec.placeholders) {
            shown += placeholder to values.getValue(placeholder.name)
        }
    }

    /**
     * Closes the session and asks the user to confirm the step's details; the next
     * run checks the carrier shows them again with [showsConfirmed].
     */
    private fun askToConfirm(
        stepConfig: StepConfig,
        confirm: ConfirmConfig,
        shown: List<Pair<ScreenTemplate.Placeholder, String>>,
        vars: Map<String, Any?>,
    ) {
        val title = template(confirm.title, vars)
        val message = template(confirm.message, vars)
        val details = confirm.details
            .mapNotNull { (label, variants) -> variants.firstOrNull(::shown)?.let { label to template(it, vars) } }
        // Values captured by other steps that the confirmation texts refer to, keyed
        // `step.field`. This step's own captures come from [shown].
        val fromScreens = listOf(confirm.title, confirm.message).plus(confirm.details.values.flatten())
            .flatMap(Template::references)
            .filter { it.root == "screens" }
            .mapNotNull { ref ->
                val segs = ref.segments.take(2).map { (it as? Template.Field)?.name }
                val step = segs.getOrNull(0)
                val field = segs.getOrNull(1)
                val cap = step?.let(captures::get)?.get(field)
                if (step != stepConfig.name && cap is String) "$step.$field" to cap else null
            }
        finished = true
        if (!ussdApi.fail(message)) {
            // Without the carrier closing the session nothing can be confirmed.
            events.failed("Failed", "The carrier session could not be closed \u2014 nothing was confirmed")
            return
        }
        events.confirmationRequired(stepConfig.name, title, message, details, shown.associate { it.first.name to it.second } + fromScreens)
    }

    /**
     * The carrier must show exactly the values the user confirmed, and every
     * `step.field` detail must come from a step this session captured.
     */
    private fun showsConfirmed(shown: List<Pair<ScreenTemplate.Placeholder, String>>, confirmed: Map<*, *>): Boolean {
        val keys = confirmed.keys.map { it.toString() }
        val (extras, base) = keys.partition { '.' in it }
        if (base.toSet() != shown.map { it.first.name }.toSet()) return false
        return shown.all { (placeholder, screenValue) ->
            Normalize.same(placeholder.kind, screenValue, confirmed[placeholder.name].toString())
        } && extras.all { key ->
            key.substringBefore('.') in captures
        }
    }

    /**
     * Values that a later step's confirmation recorded for the step at [taken] must be
     * among the values its screen shows.
     */
    private fun showsConfirmedEarlier(taken: Int, shown: List<Pair<ScreenTemplate.Placeholder, String>>): Boolean {
        val prefix = "${steps[taken].name}."
        return steps.drop(taken + 1).filter { it.confirm != null }
            .mapNotNull { data[it.name] as? Map<*, *> }
            .all { confirmed ->
                confirmed.filterKeys { it.toString().startsWith(prefix) }
                    .all { (key, value) ->
                        shown.any { (ph, v) ->
                            ph.name == key.toString().removePrefix(prefix) && Normalize.same(ph.kind, v, value.toString())
                        }
                    }
            }
    }

    /** True once the PIN may be on its way. */
    private fun committed() = pinSent && !awaitingCarrierConfirm

    /** Suffix for abort messages while nothing is committed yet. */
    private fun cancelled(): String = if (committed()) "" else " \u2014 cancelled"

    /**
     * Ends the session. Once committed the outcome is unknown and the last screen is
     * passed on; otherwise the flow fails with [carrierScreen].
     */
    private fun abort(message: String, carrierScreen: String? = null) {
        finished = true
        if (committed()) events.unknown("Check your SMS before trying again.\n\n$message", lastScreen)
        else events.failed("Failed", message, carrierScreen)
        ussdApi.fail(message)
    }

    private fun mismatch(what: String, than: String) =
        "The carrier showed a different $what than $than" + cancelled()

    /**
     * The step whose screen [firstLine] matches: the current one, or the next one
     * when the current step is optional.
     */
    private fun matchStep(firstLine: String): Int? {
        if (screens.getOrNull(stepIndex)?.match?.match(firstLine) != null) return stepIndex
        if (steps.getOrNull(stepIndex)?.optional == true) {
            val next = stepIndex + 1
            if (screens.getOrNull(next)?.match?.match(firstLine) != null) return next
        }
        return null
    }

    /**
     * A screen that matches no step: no reply is sent.
     */
    private fun unmatched(message: String, sessionOpen: Boolean) {
        trace("flow screen unmatched sessionOpen=$sessionOpen textLength=${message.length}")
        if (sessionOpen || committed()) {
            abort(template("Unexpected Response:\n\n${'$'}response", mapOf("response" to message)))
        } else {
            carrierError(message)
        }
    }

    /** A carrier refusal before anything was committed. */
    private fun carrierError(message: String) {
        trace("flow carrier error before pin, failed textLength=${message.length}")
        abort("Nothing was sent.", message)
    }

    /**
     * The flow outputs, in config order, leaving out those naming a field no screen
     * of this session showed; this is what makes `optional` meaningful.
     */
    private fun outputs(vars: Map<String, Any?>): Map<String, Any> {
        val named = LinkedHashMap<String, Any>()
        for ((name, valueTemplate) in flowConfig.outputs) {
            if (shown(valueTemplate)) named[name] = Template.value(valueTemplate, vars)
        }
        return named
    }

    /** False when the template names a screen field its step did not show. */
    private fun shown(valueTemplate: String): Boolean {
        for (ref in Template.references(valueTemplate)) {
            val path = ref.segments.take(2).map { (it as? Template.Field)?.name }
            if (ref.root == "screens") {
                val step = path.getOrNull(0)
                val field = path.getOrNull(1)
                if (field in (step?.let(missing::get).orEmpty())) return false
            }
        }
        return true
    }
}
