package app.functions;

import java.util.concurrent.Callable;

import result.ActionResult;

/** A piece of work that gives an ActionResult, run by BackgroundRunner. */
public interface Task extends Callable<ActionResult> {
}
