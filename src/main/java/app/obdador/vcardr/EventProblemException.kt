/*
 * Wraps an EventProblem in an exception whose message is the problem's type.
 */
package app.obdador.vcardr

class EventProblemException(val problem: EventProblem) : Exception(problem.type)
