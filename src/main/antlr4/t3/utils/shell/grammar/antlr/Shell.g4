// The shell's JavaScript as far as code completion needs it: member chains, calls, indexes and
// object literals, with comments and whitespace kept on the hidden channel. Every '(' opens a
// call and every '[' an index; whether it is a call or a grouping is told by the token before it.
grammar Shell;

program : (atom | ',' | ';' | ')' | ']' | '}')* EOF ;

atom
  : Identifier | StringLiteral | UnterminatedSingleQuoteStringLiteral
  | UnterminatedDoubleQuoteStringLiteral | TemplateLiteral | NumericLiteral
  | Operator | Other | '.' | ':' | call | index | object
  ;

call : '(' argument? (',' argument?)* ')' ;

argument : expression ;

index : '[' indexExpression? (',' indexExpression?)* ']' ;

indexExpression : expression ;

object : '{' expression? ((',' | ';') expression?)* '}' ;

expression : (atom | ';')+ ;

SingleLineComment : '//' ~[\r\n]* -> channel(HIDDEN) ;
MultiLineComment : '/*' .*? ('*/' | EOF) -> channel(HIDDEN) ;
WhiteSpace : [ \t\r\n\u000B\u000C\u00A0\uFEFF]+ -> channel(HIDDEN) ;

StringLiteral : '"' DoubleQuoteChar* '"' | '\'' SingleQuoteChar* '\'' ;
UnterminatedDoubleQuoteStringLiteral : '"' DoubleQuoteChar* ;
UnterminatedSingleQuoteStringLiteral : '\'' SingleQuoteChar* ;
TemplateLiteral : '`' (~[`\\] | '\\' .)* '`'? ;
NumericLiteral : [0-9] [0-9a-zA-Z_.]* ;
Identifier : [#$_\p{L}] [$_\p{L}\p{N}]* ;
Operator : [-+*/%=<>!&|^~?@\\]+ ;
Other : . ;

fragment DoubleQuoteChar : ~["\\\r\n] | '\\' . ;
fragment SingleQuoteChar : ~['\\\r\n] | '\\' . ;
