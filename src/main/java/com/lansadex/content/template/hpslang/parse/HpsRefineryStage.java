package com.lansadex.content.template.hpslang.parse;

/**
 Augments and refines elements in an HPS parse tree, using
  {@link HpsSpecializerFactory} to customize specific elements.
*/
class HpsRefineryStage
    extends RefiningCompilerStage {

  /**
   * One refinery per stage instance, configured once in the constructor.
   */
  private SpecializingElementRefinery elementRefinery =
      new SpecializingElementRefinery();

  HpsRefineryStage() {
    // Must be set before getElementRefinery is used so hps elements get their specialized
    // handling.
    elementRefinery.setSpecializerFactory( new HpsSpecializerFactory() );
  }

  /**
   Returns a {@link SpecializingElementRefinery} whose specializer factory
    is an {@link HpsSpecializerFactory}.
  */
  protected ElementRefinery getElementRefinery() {
    return elementRefinery;
  }

}
