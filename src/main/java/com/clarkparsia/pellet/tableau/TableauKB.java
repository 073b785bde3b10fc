/*
 * Declares the view of a knowledge base that a tableau reasoner works on. On top of KnowledgeBase
 * it exposes the four boxes that hold the axioms, the classifier, realizer and entailment checker
 * that reason over them, and the timers that bound each reasoning task.
 */
package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.classifier.Classifier;
import com.clarkparsia.pellet.classifier.Realizer;
import com.clarkparsia.pellet.tableau.abox.ABox;
import com.clarkparsia.pellet.tableau.rbox.RBox;
import com.clarkparsia.pellet.tableau.rule.RuleBox;
import com.clarkparsia.pellet.tableau.tbox.TBox;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.timer.Timers;

/**
 * A knowledge base whose axioms are kept in the boxes of a tableau reasoner: assertions in the ABox, class axioms in
 * the TBox, property axioms in the RBox and rules in the rule box.
 */
public interface TableauKB extends KnowledgeBase {

	ABox getABox();

	RBox getRBox();

	TBox getTBox();

	RuleBox getRuleBox();

	Classifier getClassifier();

	Realizer getRealizer();

	TableauEntailmentChecker getEntailmentChecker();

	/**
	 * The whole set of timers, from which getTimer picks the one for a single task.
	 */
	Timers getTimers();

	/**
	 * The timer of the task, whose timeout bounds it.
	 */
	Timer getTimer(ReasoningTask theTask);
}
